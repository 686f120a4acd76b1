package de.eq3.cbcs.lib.communicationadapter;

/**
 * Listens to the duty cycle usage that a communication adapter reports.
 */
public interface IDutyCycleEventListener
{
    /**
     * Called when the duty cycle of an access point is known.
     *
     * @param accessPointId the access point
     * @param dutyCycle the duty cycle in percent
     * @param dutyCycleRising true if it rose since the last value
     */
    void dutyCycleEvent(String accessPointId, float dutyCycle, boolean dutyCycleRising);
}
