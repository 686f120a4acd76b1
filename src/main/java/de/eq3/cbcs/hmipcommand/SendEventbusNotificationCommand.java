/*
 * Pairs a map of command data with an eventbus topic as a SEND_EVENTBUS_NOTIFICATION command with
 * a 5000 ms timeout. The map is kept by reference, so entries changed later by the caller show
 * through getCommandData.
 */
package de.eq3.cbcs.hmipcommand;

import java.util.Map;

/**
 * Command instance to send an eventbus notification.
 */
public class SendEventbusNotificationCommand implements ICommand{
    private final Map<String, Object> command;
    private final String eventbusTopic;
	
    public SendEventbusNotificationCommand(Map<String, Object> command, String eventbusTopic) {
        this.command = command;
        this.eventbusTopic = eventbusTopic;
    }
    
	
	/**
	 * @return the command data
	 */
	public Map<String, Object> getCommandData() {
		return command;
	}


	/**
	 * @return the eventbusTopic
	 */
	public String getEventbusTopic() {
		return eventbusTopic;
	}


	@Override
	public CommandTypes getCommunicationAdapterCommandType() {
		return CommandTypes.SEND_EVENTBUS_NOTIFICATION;
	}


	@Override
	public long getTimeoutInMilliseconds() {
		return 5000;
	}

}
