package de.eq3.ccu.eshbridge;

import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.smarthome.core.thing.Channel;
import org.eclipse.smarthome.core.thing.Thing;

/**
 * A light (thing) as a virtual device: its address is the thing's UID, its type follows from the thing's
 * channels (color and a color temperature: VIR-LG-RGBW-DIM, color: VIR-LG-RGB-DIM, a color temperature:
 * VIR-LG-WHITE-DIM, brightness: VIR-LG-DIM, else VIR-LG-ONOFF), and it has one channel, 1, of that type.
 */
public class ThingDevice extends VirtualDevice {

	private final Thing thing;

	public ThingDevice(Thing thing) {
		// getType is static because it runs inside the super call, before this.thing is set.
		super(thing.getUID().getAsString(), getType(thing));
		this.thing = thing;
		// This is the only channel, with index 1. ThingDeviceService reaches it as
		// getChannels().get(0).
		addChannel(ThingChannelFactory.createChannel(this, 1));
	}

	private static String getType(Thing thing) {
		Set<String> channels = new HashSet<String>();
		for (Channel channel : thing.getChannels()) {
			channels.add(channel.getUID().getId());
		}
		// Either channel id counts as white. Color plus either one gives RGBW.
		boolean white = channels.contains("temperature") || channels.contains("color_temperature");
		if (channels.contains("color")) {
			return white ? "VIR-LG-RGBW-DIM" : "VIR-LG-RGB-DIM";
		}
		if (white) {
			return "VIR-LG-WHITE-DIM";
		}
		return channels.contains("brightness") ? "VIR-LG-DIM" : "VIR-LG-ONOFF";
	}

	public Thing getThing() {
		return thing;
	}
}
