/*
 * Sample formats with their size in bytes, where _undefined has -1; server codes map onto them by
 * declaration order.
 */
package de.velnevio.aei.jNDS;

public enum DAQDataType {
    _undefined(-1),
    _16bit_integer(2),
    _32bit_integer(4),
    _64bit_integer(8),
    _32bit_float(4),
    _64bit_double(8),
    _32bit_complex(8);
    private final byte bytes;
    DAQDataType(int bytes) {
        this.bytes = (byte) bytes;
    }
    
    byte getBytes() {
        return this.bytes;
    }
    
    /**
     * The code is the constant's position: 0 is _undefined, 1 is _16bit_integer and 4 is
     * _32bit_float; values outside 0 to 6 throw ArrayIndexOutOfBoundsException.
     */
    public static DAQDataType cvt_daq_data_type(int type) {
        return values()[type];
    }
}
