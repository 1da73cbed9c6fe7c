/*
 * Pairs a channel group number with its name.
 */
package de.velnevio.aei.jNDS;

public class DAQChannelGroup {
  protected int  group_num;
  protected String     name;
}
