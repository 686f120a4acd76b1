package de.eq3.cbcs.lib.lanrouting.util.task;

import de.eq3.cbcs.lib.lanrouting.util.RoutingKey;

/**
 * This task triggers the routing task handling unit to get the routing key.
 *
 */
public class GetRoutingKeyTask extends RoutingTask {

	private final RoutingKey routingKey;

	/**
	 * The routing key held by this object may still be null when the task is created.
	 */
	public GetRoutingKeyTask(RoutingKey routingKey) {
		super(RoutingTaskType.GET_ROUTING_KEY);

		this.routingKey = routingKey;
	}

	public RoutingKey getRoutingKey() {
		return routingKey;
	}
}
