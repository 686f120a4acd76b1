/*
 * Searches for Lightify gateways by trying to open a Connection to each candidate host in
 * parallel, and reports each host that accepts as the bridge thing. The candidates are the
 * comma-separated entries of the system property lightify.search. Without that property, they are
 * hosts .1 to .254 under the last-dot prefix of each local address. Every result uses the same
 * thing UID, so several answering hosts produce the same thing, each time with its own uRL.
 */
package de.eq3.esh.binding.lightify.internal.discovery;

import de.eq3.esh.binding.lightify.LightifyBindingConstants;
import de.eq3.tools.liblandevice.NetworkIPAddresses;
import de.eq3.tools.liblandevice.NetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.smarthome.config.discovery.DiscoveryResultBuilder;
import org.eclipse.smarthome.config.discovery.DiscoveryService;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.m7n.lightify.Connection;

/**
 * Finds a Lightify gateway by connecting to the gateway port of each host to search: those of the system
 * property <code>lightify.search</code> (comma-separated), else every host of the /24 network of each local
 * IPv4 address. A host that accepts is reported as the gateway <code>OL-BRG-0001</code> with the properties
 * that {@code HmESHBridge.addGateway} gives one.
 */
public class LightifyGatewayDiscovery extends DiscoveryService {

	private static final String SERIAL = "OL-BRG-0001";

	private Logger logger = LoggerFactory.getLogger(LightifyGatewayDiscovery.class);

	public LightifyGatewayDiscovery() {
		super(LightifyBindingConstants.BINDING_ID);
	}

	@Override
	public void startScan() {
		// At most 32 probes run at once; one local network alone gives 254 hosts to try.
		ExecutorService executor = Executors.newFixedThreadPool(32);
		for (String host : getHosts()) {
			executor.execute(() -> probe(host.trim()));
		}
		executor.shutdown();
		try {
			// startScan waits at most one minute. Probes still running after that keep going,
			// since shutdown does not interrupt them, and they can report after the method has
			// returned.
			executor.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			// Restores the interrupt flag for the caller; the scan then returns without waiting
			// further.
			Thread.currentThread().interrupt();
		}
	}

	private List<String> getHosts() {
		String search = System.getProperty("lightify.search");
		if (search != null) {
			// The entries are trimmed in startScan, so a property value like "a, b" still gives
			// clean host names.
			return Arrays.asList(search.split(","));
		}
		List<String> hosts = new ArrayList<String>();
		List<NetworkInfo> networks = NetworkIPAddresses.getNetworkInformation();
		// Null network information counts as no networks, which gives an empty list and no probes.
		for (NetworkInfo network : networks == null ? new ArrayList<NetworkInfo>() : networks) {
			String prefix = network.getIP().substring(0, network.getIP().lastIndexOf('.') + 1);
			for (int i = 1; i < 255; i++) {
				hosts.add(prefix + i);
			}
		}
		return hosts;
	}

	private void probe(String host) {
		// Opening the connection is the whole test; try-with-resources closes it right after the
		// result is reported.
		try (Connection connection = new Connection(InetAddress.getByName(host))) {
			logger.info("Lightify gateway at {}", host);
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put("uRL", "http://" + host + ":80");
			properties.put("serialNumber", SERIAL);
			thingDiscovered(DiscoveryResultBuilder.create(new ThingUID(LightifyBindingConstants.THING_TYPE_BRIDGE, SERIAL))
					.withLabel(SERIAL).withProperties(properties).build());
		} catch (IOException e) {
			// Most hosts of a searched network have no gateway, so a failure is logged only at
			// trace level.
			logger.trace("No Lightify gateway at {}: {}", host, e.toString());
		}
	}
}
