package org.eclipse.smarthome.core.thing;

import java.io.Serializable;

/**
 * Stand-in for Eclipse SmartHome's UID: colon-separated segments, the first is the binding id.
 */
public abstract class UID implements Serializable {

	private final String uid;

	protected UID(String uid) {
		// Unchecked here; the real UID rejects malformed segments with IllegalArgumentException.
		this.uid = uid;
	}

	protected String[] getSegments() {
		return uid.split(":");
	}

	public String getBindingId() {
		return getSegments()[0];
	}

	public String getAsString() {
		return uid;
	}

	@Override
	public String toString() {
		return uid;
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass() && uid.equals(((UID) obj).uid);
	}

	@Override
	public int hashCode() {
		return uid.hashCode();
	}
}
