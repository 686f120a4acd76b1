package de.eq3.ccu.virtualdevice.service.internal;

import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.ParamsetDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the central unit's VirtualChannel: its description, its parameter sets (<code>VALUES</code>,
 * <code>MASTER</code>) and their descriptions. The logic layer writes a parameter set with
 * {@link #putParamset}.
 */
public class VirtualChannel {

	private DeviceDescription deviceDescription;
	private Map<String, ParamsetDescription> paramsetDescriptions;
	private final Map<String, RpcStruct> paramsets = new ConcurrentHashMap<String, RpcStruct>();

	public DeviceDescription getDeviceDescription() {
		return deviceDescription;
	}

	public void setDeviceDescription(DeviceDescription deviceDescription) {
		this.deviceDescription = deviceDescription;
	}

	public ParamsetDescription getParamsetDescription(String paramsetKey) {
		return paramsetDescriptions.get(paramsetKey);
	}

	public void setParamsetDescriptions(Map<String, ParamsetDescription> paramsetDescriptions) {
		this.paramsetDescriptions = paramsetDescriptions;
	}

	/** A copy of the parameter set. */
	public RpcStruct getParamset(String paramsetKey) {
		RpcStruct paramset = paramsets.get(paramsetKey);
		synchronized (paramset) {
			return new RpcStruct(paramset);
		}
	}

	/** Writes the values of the set into the parameter set (a new one the first time). */
	public void putParamset(String paramsetKey, RpcStruct set) {
		RpcStruct paramset = paramsets.computeIfAbsent(paramsetKey, key -> new RpcStruct());
		synchronized (paramset) {
			paramset.putAll(set);
		}
	}
}
