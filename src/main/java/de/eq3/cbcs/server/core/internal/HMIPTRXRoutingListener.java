/*
 * Receives HM/IP frames from the radio line and forwards them for routing. Each frame is wrapped
 * with the access point ID, receive time and RSSI in an IncomingFrameDTO and sent as JSON to
 * routing.in.hmip. Parsing happens only for trace logging, and a frame that fails to parse is
 * still forwarded.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.IProtocolFrameReceivedEventListener;
import de.eq3.cbcs.lib.communicationadapter.ProtocolFrameReceivedEventArgs;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import io.vertx.core.eventbus.EventBus;

/**
 * Listens for incoming HMIP frames on the rf line.
 * Those frames are then sent to the routing address on the event bus.
 *
 */
public class HMIPTRXRoutingListener implements IProtocolFrameReceivedEventListener {
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPTRXRoutingListener.class);
	private EventBus eventBus;


	/**
	 * Constructor of the listener. sets the actual event bus.
	 * 
	 * @param eventBus
	 */
	public HMIPTRXRoutingListener(EventBus eventBus) {
		this.eventBus=eventBus;
	}


	@Override
	public void frameReceived(Object sender, ProtocolFrameReceivedEventArgs e) {
		byte[] data = e.getFrame().getData();

		// Parses only when trace logging is on, so that the cost is skipped otherwise. The parsed
		// frame is used only for the log text.
		if (logger.isTraceEnabled()) {
			try {
				IHomeMaticIPFrame frame = HomeMaticIPFrameFactory.parseFrameData(data);
				logger.trace("HM /IP Frame for routing  received Frametype: " + frame.getFrameType());
			} catch (InvalidEnumValueException e1) {
				logger.trace("HM /IP Frame for routing received with parsing error", e1);
			} catch (InvalidParameterLengthException e1) {
				logger.trace("HM /IP Frame for routing received with parsing error", e1);
			}
		}
		// getTime gives the receive time in epoch milliseconds; the raw bytes are passed on
		// unchanged.
		IncomingFrameDTO frameDTO = new IncomingFrameDTO(e.getAccessPointId(), data, e.getReceivDate().getTime(), e.getFrame().getRssi());
		// send delivers the frame to a single consumer of routing.in.hmip, not to every consumer.
		this.eventBus.send("routing.in.hmip", frameDTO.toJson());

	}


}
