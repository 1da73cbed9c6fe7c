/*
 * byteSwap reverses the bytes within each sample according to its type's width: the 4-byte types
 * swap each of two words, a double swaps all eight bytes, and a 16-bit type is expected to throw.
 */
package de.velnevio.aei.jNDS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class NDSDataBlockTest {

    private static byte[] swapped(DAQDataType type) throws Exception {
        // Each call builds a new block holding bytes 1 to 8, so one case's swap cannot affect
        // another.
        NDSDataBlock block = new NDSDataBlock(24, 1, 0, 0, 0, new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        block.byteSwap(type);
        return block.getData();
    }

    @Test
    public void byteSwapReversesEachSampleOfItsType() throws Exception {
        byte[] words4 = {4, 3, 2, 1, 8, 7, 6, 5};
        assertArrayEquals(words4, swapped(DAQDataType._32bit_float));
        assertArrayEquals(words4, swapped(DAQDataType._32bit_integer));
        assertArrayEquals(new byte[] {8, 7, 6, 5, 4, 3, 2, 1}, swapped(DAQDataType._64bit_double));
        assertThrows(Exception.class, () -> swapped(DAQDataType._16bit_integer));
    }
}
