/*
 * Adds channel listing and data retrieval to the DAQ connection. Both listing calls send a status
 * command, read a count and then build one DAQChannel per record. request_raw_data starts a
 * net-writer for one channel, collects its data blocks in sequence until the requested span is
 * covered, and hands them to DAQChannel.setData.
 */
package de.velnevio.aei.jNDS;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class NDS1 extends DAQ {

    public NDS1(String aHostname, int aPort) {
        super(aHostname, aPort);
    }

    @Override
    public void connect() throws IOException {
        super.connect();
    }



    /**
     * The reply is an eight-hex-digit count followed by that many 128-byte records, so "00000003"
     * means 3 records or 384 bytes; a DAQD_SASL status returns an empty list.
     */
    public ArrayList<DAQChannel> getChannelList() throws UnknownHostException, IOException, Exception {
        System.out.println("Getting channels...");
        ArrayList<DAQChannel> chans = new ArrayList<DAQChannel>();
        int resp = send("status channels 2;");
        if (resp == DAQD_OK) {
            byte data[] = readBytes(8);
            int channelCount = Integer.valueOf(new String(data), 16);
            System.out.println("Reading " + channelCount + " channels...");
            for (int kk = 0; kk < channelCount; kk++) {
                NDSByteBuffer bb = new NDSByteBuffer(readBytes(128));
                DAQChannel chan = new DAQChannel(bb, DAQChannel.STATUS2);
                chans.add(chan);
            }
        }
        return chans;
    }




    /**
     * Here the count arrives as a decimal line, and each channel is nine lines that DAQChannel
     * reads directly from the socket.
     */
    public ArrayList<DAQChannel> getChannelList3() throws UnknownHostException, IOException, Exception {
        System.out.println("Getting channels...");
        ArrayList<DAQChannel> chans = new ArrayList<DAQChannel>();
        int resp = send("status channels 3;");
        if (resp == DAQD_OK) {
            String nchansStr = readLine();
            System.out.println("Nchans " + nchansStr);
            int channelCount = Integer.parseInt(nchansStr);
            System.out.println("Reading " + channelCount + " channels...");

            for (int kk = 0; kk < channelCount; kk++) {
                DAQChannel ch = new DAQChannel(this);
                chans.add(ch);
                if (kk % 1000 == 0) {
                    System.out.println("read " + kk + " channels...");
                }
            }
        }
        return chans;
    }

    /**
     * Sends a command such as start net-writer 1000 10 {"NAME"}; then reads an eight-hex-digit
     * writer id and one binary int before the blocks. Returns 0 whenever it returns normally; the
     * samples end up in chan.
     */
    public int request_raw_data(long start, long dt, DAQChannel chan) throws UnknownHostException, IOException, Exception {
        String cmd = "start net-writer " + start + " " + dt + " {\"" + chan.getName() + "\"" + "};";
        System.out.println("cmd: " + cmd);
        int resp = send(cmd);
        if (resp == DAQD_OK) {
            byte[] data = readBytes(8);
            int netwriterId = Integer.valueOf(new String(data), 16);
            System.out.println("Netwriter ID: " + netwriterId);
            int blockNum = read_int();
            System.out.println("Block number " + blockNum);
            long time = start;
            int lastseq = -1;
            ArrayList<NDSDataBlock> blocks = new ArrayList<NDSDataBlock>();
            // The loop ends once the last block's gps plus secs reaches start + dt: with start
            // 100, dt 10 and 1-second blocks at gps 100 to 109, the tenth block sets time to 110.
            // Header blocks leave time unchanged.
            while (time < start + dt) {
                System.out.println("Getting time " + time);
                NDSDataBlock result = readBlock();
                if (result == null) { // header data block - skip
                    continue;
                }
                System.out.println("Data block " + result);
                // Sequence numbers must run 0, 1, 2 and onward with no gap.
                if (lastseq + 1 != result.getSeq()) {
                    throw new Exception("Sequence error");
                }
                lastseq = result.getSeq();
                time = result.getGps();
                time += result.getSecs();
                blocks.add(result);
            }

            System.out.println("got " + blocks.size() + " data blocks");
            chan.setData(blocks);
            System.out.println("converted " + chan.getData().length + " floats");

        }
        return 0;
    }

    public int receive_reconfigure(long block_len) {
        return 0;
    }
}
