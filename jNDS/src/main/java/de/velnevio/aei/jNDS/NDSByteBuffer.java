/*
 * Cursor over a received byte array that decodes the server's text encodings: eight-hex-digit
 * ints, floats sent as hex bit patterns, NUL- or space-delimited strings and newline-ended lines.
 * Each read advances offset and records its byte count in last_read. The variants that take a
 * start position read there and then restore the cursor.
 */
package de.velnevio.aei.jNDS;

public class NDSByteBuffer {
    protected byte data[];
    protected int offset;
    protected int last_read;
    
    public NDSByteBuffer(byte[] byteArray) {
        data = byteArray;
        offset = 0;
        last_read = 0;
    }

    public int getLast_read() {
        return last_read;
    }
    
    public int getOffset() {
        return offset;
    }

    /**
     * The end position data.length is allowed; anything beyond it throws.
     */
    public void setOffset(int offset) {
        if (offset > data.length)
            throw new IndexOutOfBoundsException();
        this.offset = offset;
    }
    
    /**
     * Reinterprets the parsed int's bits, so "3f800000" gives 1.0f.
     */
    float get_float() {
        int val = get_int();
        return Float.intBitsToFloat(val);
    }
    
    float get_float(int start) {
        int val = get_int(start);
        return Float.intBitsToFloat(val);
    }

    /**
     * Consumes exactly eight bytes; parsing them as unsigned hex lets "ffffffff" become -1 instead
     * of overflowing. Fewer than eight remaining bytes throws ArrayIndexOutOfBoundsException.
     */
    int get_int() {
        int bb;
        byte outdata[] = new byte[8];

        for (bb = 0; bb < 8; bb++) {
           outdata[bb] = data[offset];
           offset++;
        }
        last_read = 8;
        System.out.println("Read int: " + new String(outdata));
        return Integer.parseUnsignedInt(new String(outdata), 16);
    }

    int get_int(int start) {
        if (start > data.length)
            throw new IndexOutOfBoundsException();
        int currentOffset = offset;
        offset = start;
        int val = get_int();
        offset = currentOffset;

        return val;
    }

    /**
     * Skips leading NUL and space bytes, then takes bytes up to the next NUL or space and leaves
     * the cursor on that delimiter, so "  abc def" gives "abc". Neither loop steps past the
     * array's last index.
     */
    String get_string() {
        char c;
        c = (char)data[offset];

        while ((c == 0 || c == ' ') && offset + 1 < data.length) {
            offset++;
            c = (char)data[offset];
        }
        int stringStart = offset;

        while (c != 0 && c != ' ' && offset + 1 < data.length) {
            offset++;
            c = (char)data[offset];
        }
        int strLength = offset - stringStart;
        byte sdata[] = new byte[strLength];
        last_read = strLength;
        System.arraycopy(data, stringStart, sdata, 0, strLength);
        return new String(sdata);
    }

    String get_string(int start) {
        if (start > data.length)
            throw new IndexOutOfBoundsException();
        int currentOffset = offset;
        offset = start;
        String s = get_string();
        offset = currentOffset;
        return s;
    }

    /** Reads up to the next newline, which is passed over but not returned. */
    String get_line() {
        int start = offset;
        while (offset < data.length && data[offset] != '\n') {
            offset++;
        }
        last_read = offset - start;
        String s = new String(data, start, last_read);
        // For "a\nb" this returns "a" with offset at 2; without a trailing newline the rest of the
        // array is returned and the cursor stops at the end, and at the end already the result is
        // "".
        if (offset < data.length) {
            offset++;
        }
        return s;
    }

    public byte[] getData() {
        return data;
    }
}
