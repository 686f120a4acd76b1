package de.eq3.cbcs.lib.lanrouting.util.task;

/**
 * This task triggers the routing task handling unit to send a frame of the LAN routing protocol.
 *
 */
public class SendRoutedFrameTask extends RoutingTask {

	/**
	 * The frame to send.
	 */
	private final byte[] hmipFrame;

	public SendRoutedFrameTask(byte[] hmipFrame) {
		super(RoutingTaskType.SEND_ROUTED_FRAME);

		this.hmipFrame = hmipFrame;
	}
	
	/**
	 * This constructor allows a routing task type different from the default.
	 * 
	 * @param routingTaskType the type of {@link RoutingTask}
	 */
	public SendRoutedFrameTask(RoutingTaskType routingTaskType, byte[] hmipFrame) {
		// Lets the same frame holder be queued under another type, such as
		// SEND_ROUTE_MANAGEMENT_FRAME, which getNextTask schedules last.
		super(routingTaskType);
		
		this.hmipFrame = hmipFrame;
	}

	public byte[] getHmipFrame() {
		return hmipFrame;
	}
}
