/*
 * Names the kinds of data a channel comes from and maps a server group number onto one of them.
 */
package de.velnevio.aei.jNDS;

public enum ChanType {
    cUnknown,
    cOnline,
    cRaw,
    cRDS,
    cSTrend,
    cMTrend,
    cTestPoint;
    private static final int MAX_LONG_CHANNEL_NAME_LENGTH   = 255;
    private static final int MAX_CHANNEL_NAME_LENGTH        = 64;
    private static final DAQDataType MIN_DATA_TYPE = DAQDataType._16bit_integer;
    private static final DAQDataType MAX_DATA_TYPE = DAQDataType._32bit_complex;
    
    /**
     * Only group 0 (online) and group 1000 (minute trend) are recognised; every other number,
     * negatives included, yields cUnknown.
     */
    public static ChanType cvt_group_chantype(int group_num) {
    	switch (group_num) {
    	case 0:    return cOnline;
    	case 1000: return cMTrend;
    	default:   return cUnknown;
    	}
    }
}
