package de.eq3.cbcs.lib.communicationadapter;

/**
 * Listens to the carrier sense that a communication adapter reports.
 */
public interface ICarrierSenseEventListener
{
    /**
     * Called when the carrier sense of an access point is known.
     *
     * @param accessPointId the access point
     * @param carrierSense the carrier sense in percent
     * @param carrierSenseRising true if it rose since the last value
     */
    void carrierSenseEvent(String accessPointId, float carrierSense, boolean carrierSenseRising);
}
