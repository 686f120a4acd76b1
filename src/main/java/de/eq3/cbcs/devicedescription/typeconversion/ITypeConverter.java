package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Converts a parameter value between its logical form (as the backend sees it) and its physical form (the bytes the
 * device uses).
 */
public interface ITypeConverter {

    /**
     * The physical form is raw bytes, and convertPhysicalToLogical reverses this conversion.
     */
    byte[] convertLogicalToPhysical(Object logicalValue) throws ConversionException;

    Object convertPhysicalToLogical(byte[] physicalValue) throws ConversionException;
}
