package de.eq3.cbcs.lib.lanrouting.util.task;

/**
 * This class describes a routing task.
 * It acts as a data structure which is directly controlled by the Routing Handling Unit.
 *  
 *
 */
public abstract class RoutingTask implements IRoutingTask {

	private final RoutingTaskType routingTaskType;

	/**
	 * The type is final, so a task cannot change its kind while it is queued.
	 */
	public RoutingTask(RoutingTaskType routingTaskType) {
		this.routingTaskType = routingTaskType;
	}

	@Override
	public RoutingTaskType getRoutingTaskType() {
		return routingTaskType;
	}

	@Override
	public String toString() {
		return "RoutingTask [routingTaskType=" + routingTaskType + "]";
	}
}
