package de.eq3.cbcs.devicemanagement;

/**
 * Bookkeeping of a firmware update of an access point; each access point holds one.
 */
public class AccessPointUpdateMetaData {
}
