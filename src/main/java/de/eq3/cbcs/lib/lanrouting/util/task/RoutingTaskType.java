package de.eq3.cbcs.lib.lanrouting.util.task;

/**
 * This enumeration collects all types of tasks for routing. It is used to index the different task types for data structures in combination with a concrete 
 * {@link RoutingTask}. 
 *
 */
public enum RoutingTaskType {
	GET_ROUTING_KEY, 
	DECRYPT_ROUTING_PROTOCOL_FRAME, 
	SEND_ROUTED_FRAME,
	/**
	 * getNextTask schedules tasks of this type only when no other type is queued.
	 */
	SEND_ROUTE_MANAGEMENT_FRAME,
	ENABLE_ROUTING, 
	ADD_MULTICAST_FILTER;
}
