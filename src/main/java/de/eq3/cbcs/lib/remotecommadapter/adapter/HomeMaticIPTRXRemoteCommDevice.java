package de.eq3.cbcs.lib.remotecommadapter.adapter;

import de.eq3.cbcs.lib.commdevice.ICommDeviceConnection;

import io.vertx.core.Vertx;

/**
 * The remote HmIP TRX communication device: the access point connector (AccessPointCommDevice, which creates it and
 * puts it into the CommDeviceHolder) with the one remote comm adapter that reaches the coprocessors of all access
 * points through it. The adapter registers itself here when it is created.
 */
public class HomeMaticIPTRXRemoteCommDevice {

	/**
	 * Null until the remote comm adapter's constructor sets it; initial comm adapters read it, so
	 * that adapter has to exist first.
	 */
	private HomeMaticIPTRXRemoteCommAdapter commAdapter;

	/**
	 * @param connection the access point connector
	 * @param vertx the vert.x instance of the connector
	 */
	public HomeMaticIPTRXRemoteCommDevice(ICommDeviceConnection connection, Vertx vertx) {
	}

	public HomeMaticIPTRXRemoteCommAdapter getCommAdapter() {
		return commAdapter;
	}

	public void setCommAdapter(HomeMaticIPTRXRemoteCommAdapter commAdapter) {
		this.commAdapter = commAdapter;
	}
}
