package de.velnevio.aei.jNDS;

/**
 * Channel signal conversion status
 */
public class SignalConv1 {
    float signal_slope;
    float signal_offset;
    int   signal_status;
}
