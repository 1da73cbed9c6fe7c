/*
 * Stand-in for an NDS1 data server, since no real one can be had here; for the tests and the
 * example only. It listens on loopback, serves the channels of a channel file (one channel a line:
 * name, rate, data type, test-point number, group, gain, slope, offset, units; '#' starts a comment
 * line) and answers, several on one connection, the commands that de.velnevio.aei.jNDS sends. It
 * makes up each request's data: sample n, counted from the request's first sample, has the value n.
 *
 * Run: java stubs/nds1/NDS1Server.java stubs/nds1/channels.txt [PORT]   (PORT defaults to 8088)
 */
package nds1;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NDS1Server implements Runnable {
    /** Protocol version and revision that the server reports. */
    static final int VERSION = 11, REVISION = 4;
    static final int OK = 0, INVALID_CHANNEL_NAME = 4, COMMAND_SYNTAX = 23;
    /** Bytes of one sample, by data type code (1 int16 ... 6 complex). */
    static final int[] SAMPLE_BYTES = {0, 2, 4, 8, 4, 8, 8};
    static final Pattern NET_WRITER = Pattern.compile("start net-writer (\\d+) (\\d+) \\{\"([^\"]+)\"\\};");

    static class Channel {
        String name, units;
        int rate, type, tpnum, group;
        float gain, slope, offset;
    }

    private final List<Channel> channels = new ArrayList<>();
    private final ServerSocket server;
    private int writerId = 0;

    public NDS1Server(Path channelFile, int port) throws IOException {
        for (String line : Files.readAllLines(channelFile)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            Channel c = new Channel();
            c.name = f[0];
            c.rate = Integer.parseInt(f[1]);
            c.type = Integer.parseInt(f[2]);
            c.tpnum = Integer.parseInt(f[3]);
            c.group = Integer.parseInt(f[4]);
            c.gain = Float.parseFloat(f[5]);
            c.slope = Float.parseFloat(f[6]);
            c.offset = Float.parseFloat(f[7]);
            c.units = f[8];
            channels.add(c);
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts connections until the server socket is closed, each served on a thread of its own. */
    public void run() {
        try {
            while (true) {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            for (String cmd; (cmd = in.readLine()) != null; out.flush()) {
                answer(cmd.trim(), out);
            }
        } catch (IOException e) {
            System.err.println("connection ended: " + e);
        }
    }

    private void answer(String cmd, DataOutputStream out) throws IOException {
        Matcher m = NET_WRITER.matcher(cmd);
        if (cmd.equals("version;") || cmd.equals("revision;")) {
            out.writeBytes(String.format("%04x%04x", OK, cmd.equals("version;") ? VERSION : REVISION));
        } else if (cmd.equals("status channels 2;")) {
            out.writeBytes(String.format("%04x%08x", OK, channels.size()));
            for (Channel c : channels) {
                byte[] record = new byte[128];
                put(record, 0, c.name);
                put(record, 40, String.format("%08x%08x%08x%08x%08x%08x", c.rate, c.tpnum, c.group << 16 | c.type,
                        Float.floatToIntBits(c.gain), Float.floatToIntBits(c.slope), Float.floatToIntBits(c.offset)));
                put(record, 88, c.units);
                out.write(record);
            }
        } else if (cmd.equals("status channels 3;")) {
            out.writeBytes(String.format("%04x%d\n", OK, channels.size()));
            for (Channel c : channels) {
                out.writeBytes(String.join("\n", c.name, Integer.toHexString(c.rate), Integer.toHexString(c.type),
                        Integer.toHexString(c.tpnum), Integer.toHexString(c.group), c.units,
                        Float.toString(c.gain), Float.toString(c.slope), Float.toString(c.offset)) + "\n");
            }
        } else if (m.matches()) {
            Channel c = find(m.group(3));
            if (c == null) {
                out.writeBytes(String.format("%04x", INVALID_CHANNEL_NAME));
            } else {
                writeData(out, c, Long.parseLong(m.group(1)), Integer.parseInt(m.group(2)));
            }
        } else {
            out.writeBytes(String.format("%04x", COMMAND_SYNTAX));
        }
    }

    private Channel find(String name) {
        for (Channel c : channels) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    private static void put(byte[] record, int at, String text) {
        byte[] b = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, record, at, b.length);
    }

    /** The writer id, the block count, a reconfiguration block, then one block a second. */
    private void writeData(DataOutputStream out, Channel c, long start, int dt) throws IOException {
        out.writeBytes(String.format("%04x%08x", OK, writerId++));
        out.writeInt(dt);
        writeBlockHeader(out, 12, -1, start, 0);
        out.writeFloat(c.slope);
        out.writeFloat(c.offset);
        out.writeInt(0);
        long n = 0;
        for (int seq = 0; seq < dt; seq++) {
            writeBlockHeader(out, c.rate * SAMPLE_BYTES[c.type], 1, start + seq, seq);
            for (int i = 0; i < c.rate; i++, n++) {
                switch (c.type) {
                    case 1: out.writeShort((int) n); break;
                    case 2: out.writeInt((int) n); break;
                    case 3: out.writeLong(n); break;
                    case 4: out.writeFloat(n); break;
                    case 5: out.writeDouble(n); break;
                    default: out.writeFloat(n); out.writeFloat(0); break;
                }
            }
        }
    }

    private static void writeBlockHeader(DataOutputStream out, int dataBytes, int secs, long gps, int seq) throws IOException {
        out.writeInt(16 + dataBytes);
        out.writeInt(secs);
        out.writeInt((int) gps);
        out.writeInt(0);
        out.writeInt(seq);
    }

    public static void main(String[] args) throws IOException {
        NDS1Server server = new NDS1Server(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8088);
        System.out.println("NDS1 stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
        server.run();
    }
}
