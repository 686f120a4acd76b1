package de.eq3.cbcs.lib.lanrouting.util.task;

/**
 * Marks an object as having data describing a routing task.
 *
 */
public interface IRoutingTask {
	
	/**
	 * Returns the type of this specific routing task. Normally implementations of this marker interface will be extended classes of {@link RoutingTask} which 
	 * will set the type in the constructor during their instantiation.
	 * 
	 * @return the routing task type of this object
	 */
	RoutingTaskType getRoutingTaskType();
}
