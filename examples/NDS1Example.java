/*
 * Example for jNDS: connects to an NDS1 server, prints it, lists its channels both ways, then
 * fetches one channel's raw data and prints how many values came back and the first few.
 *
 * Run (after building): java -cp jNDS/target/classes examples/NDS1Example.java HOST PORT CHANNEL START DT
 */
import java.util.ArrayList;
import java.util.Arrays;

import de.velnevio.aei.jNDS.DAQChannel;
import de.velnevio.aei.jNDS.NDS1;
import de.velnevio.aei.jNDS.NDSByteBuffer;

public class NDS1Example {
    public static void main(String[] args) throws Exception {
        NDS1 nds = new NDS1(args[0], Integer.parseInt(args[1]));
        nds.connect();
        System.out.println("Server: " + nds);

        ArrayList<DAQChannel> channels = nds.getChannelList();
        DAQChannel chan = null;
        for (DAQChannel c : channels) {
            System.out.println("status 2: " + c);
            if (c.getName().equals(args[2])) {
                chan = c;
            }
        }
        for (DAQChannel c : nds.getChannelList3()) {
            System.out.println("status 3: " + c);
        }
        if (chan == null) {
            // not listed: ask for it all the same, as a float channel at 1 Hz, and the server names the error
            chan = new DAQChannel(new NDSByteBuffer((args[2] + "\n1\n4\n0\n0\n\n1\n1\n0\n").getBytes()), DAQChannel.STATUS3);
        }

        try {
            nds.request_raw_data(Long.parseLong(args[3]), Long.parseLong(args[4]), chan);
            float[] data = chan.getData();
            System.out.println(chan.getName() + ": " + data.length + " values, first: "
                    + Arrays.toString(Arrays.copyOf(data, Math.min(8, data.length))));
        } catch (Exception e) {
            System.out.println(chan.getName() + ": " + e.getMessage());
        }
        nds.disconnect();
    }
}
