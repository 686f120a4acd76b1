package de.eq3.cbcs.devicedescription.typeconversion;

/**
 * Thrown when an {@link ITypeConverter} cannot convert a value.
 */
public class ConversionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param converter the converter that failed
     * @param logicalToPhysical the direction of the failed conversion
     * @param cause why it failed
     */
    public ConversionException(Class<? extends ITypeConverter> converter, boolean logicalToPhysical, Throwable cause) {
        // The converter must not be null, or getSimpleName throws; the message names the converter
        // class and the direction.
        super(converter.getSimpleName() + ": conversion " + (logicalToPhysical ? "logical to physical" : "physical to logical")
                + " failed", cause);
    }
}
