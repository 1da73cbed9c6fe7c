package de.velnevio.aei.jNDS;

public class ChanReq {
    protected String name;                // channel name
    ChanType type;      // the source data file type
    double rate;                  // its sample rate
    DAQDataType data_type;        // its word size and format
    int offset;
    int status;             // channel's status
    SignalConv s;	// a string describing units and a couple of floats describing normalization function
}
