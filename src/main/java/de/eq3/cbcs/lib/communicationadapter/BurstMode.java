package de.eq3.cbcs.lib.communicationadapter;

/**
 * How often the coprocessor sends a protocol frame in a row so that a sleeping receiver wakes up:
 * not at all (permanent listeners), once or three times (single / triple burst listeners).
 */
public enum BurstMode
{
    /**
     * Reordering constants changes ordinal() and values() for any code relying on them.
     */
    NoBurst,
    SingleBurst,
    TrippleBurst
}
