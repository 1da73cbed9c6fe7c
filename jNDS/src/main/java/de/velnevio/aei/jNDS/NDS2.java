/*
 * Extends DAQ with a receive_reconfigure method that returns 0 for any block length.
 */
package de.velnevio.aei.jNDS;

public class NDS2 extends DAQ {
    public int receive_reconfigure(long block_len)
    {
		return 0;
    }
}
