/*
 * Converts between a logical value and a fixed- or variable-length ISO-8859-1 byte array, each
 * failure being wrapped in a ConversionException. With no length given, the encoded text gets one
 * extra zero byte appended. With a length given, the text is cut or zero-padded to that size.
 */
package de.eq3.cbcs.devicedescription.typeconversion.converter;

import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;

import java.nio.charset.Charset;

public class AsciiStringToInteger implements ITypeConverter {
    private static final Charset STRING_CHARSET = Charset.forName("ISO-8859-1");

    final int length;
    public AsciiStringToInteger() {
        length = 0;
    }
    public AsciiStringToInteger(int length) {
        this.length = length;
    }

    @Override
    public byte[] convertLogicalToPhysical(Object logicalValue)
            throws ConversionException {
        try {
            String value = logicalValue.toString();
            byte[] temp = value.getBytes(STRING_CHARSET);

            // A configured length of 0 means variable size: for "abc" this gives 3 + 1 = 4 bytes,
            // 'a', 'b', 'c', 0, with the zero coming from array initialisation.
            int length = this.length;
            if (length == 0)
                length = temp.length + 1; // +1 for closing zero
            byte[] result = new byte[length];

            // Copies min(result.length, temp.length) bytes, so with length 2 "abc" becomes "ab"
            // with no terminator, and with length 6 it gets three trailing zeros.
            for (int i = 0; (i < result.length) && (i < temp.length); i++) {
                result[i] = temp[i];
            }

            return result;
        } catch (Exception e) {
            throw new ConversionException(AsciiStringToInteger.class, true, e);
        }
    }

    @Override
    public Object convertPhysicalToLogical(byte[] physicalValue)
            throws ConversionException {
        try {
            // An empty array is rejected, so it ends up as a ConversionException with the flag
            // false. Otherwise every byte is decoded, so padding zeros come back as U+0000
            // characters.
            if (physicalValue.length == 0) {
                throw new ArrayIndexOutOfBoundsException(0);
            }
            return new String(physicalValue, STRING_CHARSET);
        } catch (Exception e) {
            throw new ConversionException(AsciiStringToInteger.class, false, e);
        }
    }
}
