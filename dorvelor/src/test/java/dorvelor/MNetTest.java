/*
 * Checks MNet's stream helpers by writing into an in-memory buffer and reading it back. in()
 * snapshots only the bytes written so far, so each test writes everything first and then reads it
 * in the same order.
 */
package dorvelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;

public class MNetTest {
    /**
     * JUnit 4 creates a new instance for each test method, so each test starts with an empty
     * buffer.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    private DataInputStream in() {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void stringIntAndLongRoundTrip() {
        MNet.fsendString(out, "geo repository");
        MNet.fsendInt(out, -123456);
        MNet.fsendLong(out, 1L << 40);
        DataInputStream in = in();
        assertEquals("geo repository", MNet.freadString(in));
        assertEquals(-123456, MNet.freadInt(in));
        assertEquals(1L << 40, MNet.freadLong(in));
    }

    @Test
    public void packDoubleGivesIeeeBytesThatFreadDoubleReads() throws Exception {
        // Includes zero, the smallest subnormal and a negative subnormal, besides ordinary values.
        double[] values = {1.0, 2.0, 0.5, 3.0, -1.5, Math.PI, 0.0, Double.MIN_VALUE, -1e-310};
        for (double x : values) {
            byte[] packed = MNet.pack_double(x);
            // A ByteBuffer is big-endian by default, so this is the IEEE 754 encoding with its
            // sign and exponent byte first.
            assertArrayEquals("pack_double(" + x + ")", ByteBuffer.allocate(8).putDouble(x).array(), packed);
            out.write(packed);
        }
        DataInputStream in = in();
        for (double x : values) {
            // A delta of 0 demands an exact round trip, subnormals included.
            assertEquals(x, MNet.freadDouble(in), 0);
        }
    }

    @Test
    public void freadFloatScalesMantissaByExponent() {
        // freadFloat reads a mantissa int, then an exponent int; both cases fit mantissa ×
        // 2^(exponent − 24): 8388608 with 1 gives 1.0, and −12582912 with 2 gives −1.5 × 2 = −3.0.
        MNet.fsendInt(out, 1 << 23);
        MNet.fsendInt(out, 1);
        MNet.fsendInt(out, -(3 << 22));
        MNet.fsendInt(out, 2);
        DataInputStream in = in();
        assertEquals(1.0f, MNet.freadFloat(in), 0);
        assertEquals(-3.0f, MNet.freadFloat(in), 0);
    }

    @Test
    public void sampleBlocksAreScaledBySlope() throws Exception {
        out.writeShort(1234);
        out.writeShort(-2);
        out.writeInt(100000);
        out.writeInt(-7);
        DataInputStream in = in();
        // freadDataS reads 16-bit shorts and freadDataL reads 32-bit ints, each times the slope:
        // 1234 × 0.01 = 12.34, then 100000 × 0.5 = 50000 and −7 × 0.5 = −3.5.
        assertArrayEquals(new double[] {12.34, -0.02}, MNet.freadDataS(in, 2, 0.01), 1e-12);
        assertArrayEquals(new double[] {50000, -3.5}, MNet.freadDataL(in, 2, 0.5), 0);
    }
}
