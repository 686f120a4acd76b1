package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.IProtocolFrameReceivedEventListener;
import de.eq3.cbcs.lib.communicationadapter.ProtocolFrameReceivedEventArgs;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;

import io.vertx.core.eventbus.EventBus;

/**
 * Listens for HmIP frames that the coprocessor of an access point received and sends each to rf.in.hmip.
 */
public class HMIPTRXListener implements IProtocolFrameReceivedEventListener {
	private final EventBus eventBus;

	public HMIPTRXListener(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	@Override
	public void frameReceived(Object sender, ProtocolFrameReceivedEventArgs e) {
		// The receive time goes along, not the handling time. IncomingFrameHandler stores it as
		// when the device was last heard of.
		IncomingFrameDTO frameDTO = new IncomingFrameDTO(e.getAccessPointId(), e.getFrame().getData(), e.getReceivDate().getTime(),
				e.getFrame().getRssi());
		// send: only one consumer of rf.in.hmip gets each frame.
		eventBus.send("rf.in.hmip", frameDTO.toJson());
	}
}
