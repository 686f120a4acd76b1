/*
 * Stores an HMIP access point as a versioned record and rebuilds it from one. write always emits
 * the current layout, starting with the version number 5 and followed by the fields in a fixed
 * order. read takes the version from the record first and reads only the fields that version
 * carried, in the same order write emits them. It fills any fields an older record lacks with
 * defaults. Each access point is recreated with the Vert.x instance given to the constructor.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Vertx;

/**
 * Serializes and deserializes {@link ShareableHMIPAccessPoint} with Kryo.
 *
 */
public class HMIPAccessPointSerializer extends Serializer<ShareableHMIPAccessPoint> {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPAccessPointSerializer.class);
	/**
	 * Layout version written at the head of each record; read gates each later field on this
	 * number, so a new field belongs at the end of write together with a matching version check in
	 * read.
	 */
	private final int currentSerializerVersion = 5;
	private final Vertx vertx;

	public HMIPAccessPointSerializer(final Vertx vertx) {
		super();
		this.vertx = vertx;
	}

	@Override
	public void write(Kryo kryo, Output output, ShareableHMIPAccessPoint accessPoint) {
		output.writeInt(currentSerializerVersion);
		output.writeString(accessPoint.getID());
		output.writeString(accessPoint.getAddress());

		output.writeLong(accessPoint.getFirstConnectTimestamp());

		output.writeString(accessPoint.getNwkExchangeState().name());
		output.writeLong(accessPoint.getSecurityCounterOffset());

		// An access point without a master is stored as an empty string, which read sets as the
		// master id, the same value records older than version 4 get.
		if (accessPoint.hasMaster()) {
			output.writeString(accessPoint.getMasterId());
		} else {
			output.writeString("");
		}

		// Router ids are written as a count followed by each id; a null array is stored as count
		// 0, so read gives back an empty array rather than null.
		if (accessPoint.getRouterIds() != null) {
			output.writeInt(accessPoint.getRouterIds().length);
			for (int i = 0; i < accessPoint.getRouterIds().length; i++) {
				output.writeString(accessPoint.getRouterIds()[i]);
			}
		} else {
			output.writeInt(0);
		}

		// A missing LAN router state is stored as 0; if LanRouterState.getByValue rejects that
		// number on read, the state falls back to PRIMARY.
		if (accessPoint.getLanRouterState() != null) {
			output.writeInt(accessPoint.getLanRouterState().getValue());
		} else {
			output.writeInt(0);
		}

		output.writeLong(accessPoint.getNextRoutingSecurityCounter());
	}

	@Override
	public ShareableHMIPAccessPoint read(Kryo kryo, Input input, Class<ShareableHMIPAccessPoint> type) {
		int serializerVersion = input.readInt();

		// Older records are still read; the version checks below skip the fields they lack.
		if (serializerVersion < currentSerializerVersion) {
			logger.debug("The source version is older than the current");
		}

		String accessPointID = input.readString();
		String address = input.readString();

		ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(vertx, accessPointID);
		accessPoint.setAddress(address);

		// Records before version 1 carry no timestamp, so it is set to 0.
		long firstConnectTimeStamp = 0;
		if (serializerVersion >= 1) {
			firstConnectTimeStamp = input.readLong();
		}
		accessPoint.setFirstConnectTimestamp(firstConnectTimeStamp);

		if (serializerVersion >= 2) {
			// Enum.valueOf needs the exact constant name, which is what write stores via name().
			AccessPointNetworkKeyExchangeState nwkExchangeState = AccessPointNetworkKeyExchangeState
					.valueOf(input.readString());
			if (nwkExchangeState != null) {
				accessPoint.setNwkExchangeState(nwkExchangeState);
			}
		}

		long sequenceNumberOffset = 0;
		if (serializerVersion >= 3) {
			sequenceNumberOffset = input.readLong();
		}
		accessPoint.setSecurityCounterOffset(sequenceNumberOffset);

		if (serializerVersion >= 4) {
			final String masterId = input.readString();
			accessPoint.setMasterId(masterId);

			// This count decides how many strings follow; a count of 0 yields an empty array.
			final int routers = input.readInt();
			final String[] routerIds = new String[routers];

			for (int i = 0; i < routers; i++) {
				routerIds[i] = input.readString();
			}
			accessPoint.setRouterIds(routerIds);

			final int routerState = input.readInt();
			try {
				accessPoint.setLanRouterState(LanRouterState.getByValue(routerState));
			} catch (InvalidEnumValueException e) {
				logger.debug("The lan router state could not be read correctly");
				accessPoint.setLanRouterState(LanRouterState.PRIMARY);
			}
		} else {
			accessPoint.setMasterId("");
			accessPoint.setRouterIds(new String[0]);
			accessPoint.setLanRouterState(LanRouterState.PRIMARY);
		}

		if (serializerVersion >= 5) {
			// The restored counter is 255 above the stored one, e.g. a stored 1000 is restored as
			// 1255.
			accessPoint.setRoutingSecurityCounter(input.readLong() + 255L);
		} else {
			// Records before version 5 start the routing counter at 0.
			accessPoint.setRoutingSecurityCounter(0);
		}

		return accessPoint;
	}

}
