package de.velnevio.aei.jNDS;

public class ByteSwapper {
    /** Reverses the byte order of each value, in place. */
    public static void swap(float[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] = Float.intBitsToFloat(Integer.reverseBytes(Float.floatToRawIntBits(values[i])));
        }
    }
}
