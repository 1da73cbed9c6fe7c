/*
 * One data block as read from the stream: the header counters set by readBlock plus the raw
 * payload bytes, which byteSwap can reorder in place word by word for selected types.
 */
package de.velnevio.aei.jNDS;

import java.nio.ByteBuffer;

public class NDSDataBlock {
  /**
   * Byte count of the four ints that follow it plus the payload.
   */
  protected int   blen;
  protected int   secs;
  protected int   gps;
  protected int   gpsn;
  protected int   seq;
  protected byte [] data;

  public NDSDataBlock(int blen, int secs, int gps, int gpsn, int seq, byte[] data) {
    this.blen = blen;
    this.secs = secs;
    this.gps = gps;
    this.gpsn = gpsn;
    this.seq = seq;
    this.data = data;
  }

  public NDSDataBlock() {
      this(0, 0, 0, 0, 0, null);
  }

  public int getSecs() {
    return secs;
  }

  public int getSeq() {
    return seq;
  }

  public byte[] getData() {
    return data;
  }

  public int getGps() {
    return gps;
  }

  public int getGpsn() {
    return gpsn;
  }

  /**
   * 32-bit floats are read in the buffer's default big-endian order, passed through
   * ByteSwapper.swap and written back over the same bytes. Int and double payloads have the bytes
   * of each word reversed directly, so 01 02 03 04 becomes 04 03 02 01. Other types throw.
   */
  public void byteSwap(DAQDataType type) throws Exception {
      ByteBuffer bb = ByteBuffer.wrap(data);
        if (type == DAQDataType._32bit_float) {
            float[] fb = new float[data.length / 4];
            bb.asFloatBuffer().get(fb);
            ByteSwapper.swap(fb);
            bb.asFloatBuffer().put(fb);
        } else if (type == DAQDataType._32bit_integer || type == DAQDataType._64bit_double) {
            int word = type.getBytes();
            // Stops at the last whole word; trailing bytes that do not fill a word stay as they
            // are.
            for (int i = 0; i + word <= data.length; i += word) {
                for (int lo = i, hi = i + word - 1; lo < hi; lo++, hi--) {
                    byte b = data[lo];
                    data[lo] = data[hi];
                    data[hi] = b;
                }
            }
        } else {
          throw new Exception("Unknown data type");
        }
  }

  public int length() {
    return data.length;
  }


  public String toString() {
      return "secs=" + secs + ", gps=" + gps + "|" + gpsn + ", seq=" + seq + ", length=" + length() + ", data=" + data;
  }
}
