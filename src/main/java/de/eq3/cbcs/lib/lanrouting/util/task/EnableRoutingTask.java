package de.eq3.cbcs.lib.lanrouting.util.task;

/**
 * This task triggers the routing task handling unit to enable routing.
 *
 */
public class EnableRoutingTask extends RoutingTask {

	/**
	 * Carries no data; the task type alone tells the handling unit what to do.
	 */
	public EnableRoutingTask() {
		super(RoutingTaskType.ENABLE_ROUTING);
	}

}
