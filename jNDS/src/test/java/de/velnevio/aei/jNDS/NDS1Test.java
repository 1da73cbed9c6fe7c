/*
 * Runs the jNDS NDS1 client against an NDS1Server that serves the stubs channel file. The server
 * is started once per class, and each test gets a freshly connected NDS1. Between them the tests
 * cover the version handshake, a refused connection, both channel listings, raw data of every
 * listed channel across several one-second blocks, an unknown channel, and parsing successive
 * status-3 records from one buffer.
 */
package de.velnevio.aei.jNDS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import nds1.NDS1Server;

public class NDS1Test {
    private static NDS1Server server;
    private NDS1 nds;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back through getPort; the daemon thread
        // cannot keep the JVM alive, and close in stopServer ends its accept loop.
        server = new NDS1Server(Path.of("../stubs/nds1/channels.txt"), 0);
        Thread t = new Thread(server);
        t.setDaemon(true);
        t.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @Before
    public void connect() throws Exception {
        // The server binds only to the loopback address, so the client must connect there.
        nds = new NDS1(InetAddress.getLoopbackAddress().getHostAddress(), server.getPort());
        nds.connect();
    }

    @After
    public void disconnect() {
        nds.disconnect();
    }

    private static DAQChannel byName(List<DAQChannel> channels, String name) {
        return channels.stream().filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * In status 3 the server sends numbers as hex text, so the test record's "10" is rate 16 and
     * "11" is test point 17.
     */
    private static void assertNegativeChannel(DAQChannel c) {
        assertEquals(16.0, c.getRate(), 0);
        assertEquals(17, c.getTpnum());
        assertEquals(ChanType.cOnline, c.getType());
        assertEquals(DAQDataType._32bit_float, c.getData_type());
        assertEquals(2.5f, c.getS().getSignalGain(), 0);
        assertEquals(-0.5f, c.getS().getSignal_slope(), 0);
        assertEquals(-1.0f, c.getS().getSignal_offset(), 0);
        assertEquals("V", c.getS().getSignal_units());
    }

    @Test
    public void connectReadsVersionAndRevision() {
        assertEquals(11, nds.nds_version);
        assertEquals(4, nds.nds_revision);
    }

    @Test
    public void connectFailureReachesTheCaller() throws Exception {
        int closedPort;
        // The port is bound and released at once, so nothing should be listening when connect
        // tries it.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        assertThrows(IOException.class, () -> new NDS1(InetAddress.getLoopbackAddress().getHostAddress(), closedPort).connect());
    }

    @Test
    public void bothListingsCarryEveryField() throws Exception {
        List<DAQChannel> status2 = nds.getChannelList();
        List<DAQChannel> status3 = nds.getChannelList3();
        assertEquals(7, status2.size());
        assertEquals(7, status3.size());
        assertNegativeChannel(byName(status2, "X1:TEST-FLOAT"));
        assertNegativeChannel(byName(status3, "X1:TEST-FLOAT"));
        // Status 2 packs the group into the upper 16 bits of one word with the type, while status
        // 3 sends it as its own field; both must give cMTrend.
        assertEquals(ChanType.cMTrend, byName(status2, "X1:TEST-TREND.mean").getType());
        assertEquals(ChanType.cMTrend, byName(status3, "X1:TEST-TREND.mean").getType());
    }

    @Test
    public void rawDataOfEachTypeSpansSeveralBlocks() throws Exception {
        for (DAQChannel c : nds.getChannelList()) {
            // The server sends one block a second with rate samples each, counting from 0 across
            // blocks; so data[n] == n for all 3 × rate values shows the blocks joined in order and
            // each type converted.
            nds.request_raw_data(1000000000L, 3, c);
            float[] data = c.getData();
            assertEquals(c.getName(), (int) (3 * c.getRate()), data.length);
            for (int n = 0; n < data.length; n++) {
                assertEquals(c.getName(), n, data[n], 0);
            }
        }
    }

    @Test
    public void unknownChannelIsNamedInTheError() throws Exception {
        // X1:NO-SUCH is not among the served channels, so the server answers with its
        // invalid-channel code.
        DAQChannel c = new DAQChannel(new NDSByteBuffer("X1:NO-SUCH\n10\n1\n0\n0\ncounts\n1\n1\n0\n".getBytes()), DAQChannel.STATUS3);
        Exception e = assertThrows(Exception.class, () -> nds.request_raw_data(1000000000L, 1, c));
        assertTrue(e.getMessage(), e.getMessage().contains("Invalid channel name"));
    }

    @Test
    public void status3BufferReadsOneRecordAtATime() throws Exception {
        // The trend record's group "3e8" is 1000 in hex and its type 5 is a double; the second
        // constructor call must start where the first stopped.
        NDSByteBuffer bb = new NDSByteBuffer(("X1:TEST-FLOAT\n10\n4\n11\n0\nV\n2.5\n-0.5\n-1.0\n"
                + "X1:TEST-TREND.mean\n1\n5\n0\n3e8\nV\n1.0\n1.0\n0.0\n").getBytes());
        assertNegativeChannel(new DAQChannel(bb, DAQChannel.STATUS3));
        DAQChannel trend = new DAQChannel(bb, DAQChannel.STATUS3);
        assertEquals("X1:TEST-TREND.mean", trend.getName());
        assertEquals(ChanType.cMTrend, trend.getType());
        assertEquals(DAQDataType._64bit_double, trend.getData_type());
    }
}
