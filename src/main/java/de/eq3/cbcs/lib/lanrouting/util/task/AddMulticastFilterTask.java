package de.eq3.cbcs.lib.lanrouting.util.task;

import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.routing.MulticastFilter;

/**
 * This task triggers the routing task handling unit to add a multicast filter.
 *
 */
public class AddMulticastFilterTask extends RoutingTask {

	private final MulticastFilter multicastFilter;

	/**
	 * The filter is stored as given, and the type is always ADD_MULTICAST_FILTER.
	 */
	public AddMulticastFilterTask(MulticastFilter multicastFilter) {
		super(RoutingTaskType.ADD_MULTICAST_FILTER);

		this.multicastFilter = multicastFilter;
	}

	public MulticastFilter getMulticastFilter() {
		return multicastFilter;
	}
}
