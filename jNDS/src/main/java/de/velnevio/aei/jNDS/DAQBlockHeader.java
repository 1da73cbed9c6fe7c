/*
 * Holds a block header's secs, gps, gpsn and seq_num counters plus one data byte.
 */
package de.velnevio.aei.jNDS;

public class DAQBlockHeader {
  protected int secs;
  protected int gps;
  protected int gpsn;
  protected int seq_num;
  protected byte data;
}
