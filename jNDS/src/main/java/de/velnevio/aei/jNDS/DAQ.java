/*
 * Client side of a line-based text protocol over TCP. Each command goes out as newline-terminated
 * ASCII and is answered by a four-hex-digit status, which send checks before returning. connect
 * must run first: it opens the socket and the streams that every read helper shares, then queries
 * version and revision. readBlock pulls a five-int big-endian header and its payload, and returns
 * null for header blocks. The static and package helpers map status codes and data types to text,
 * sizes, limits and names.
 */
package de.velnevio.aei.jNDS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DAQ {

    /**
     * Constants for the protocol version and revision; the values the server reports are kept in
     * nds_version and nds_revision once connect has queried them.
     */
    public static final int DAQD_PROTOCOL_VERSION = 11;
    public static final int DAQD_PROTOCOL_REVISION = 4;
    /**
     * Status codes the server sends as four hex digits; strerror turns them into text, and send
     * lets only 0 and DAQD_SASL through without throwing.
     */
    public static final int DAQD_OK = 0;
    public static final int DAQD_ERROR = 1;
    public static final int DAQD_NOT_CONFIGURED = 2;
    public static final int DAQD_INVALID_IP_ADDRESS = 3;
    public static final int DAQD_INVALID_CHANNEL_NAME = 4;
    public static final int DAQD_SOCKET = 5;
    public static final int DAQD_SETSOCKOPT = 6;
    public static final int DAQD_CONNECT = 7;
    public static final int DAQD_BUSY = 8;
    public static final int DAQD_MALLOC = 9;
    public static final int DAQD_WRITE = 10;
    public static final int DAQD_VERSION_MISMATCH = 11;
    public static final int DAQD_NO_SUCH_NET_WRITER = 12;
    public static final int DAQD_NOT_FOUND = 13;
    public static final int DAQD_GETPEERNAME = 14;
    public static final int DAQD_DUP = 15;
    public static final int DAQD_INVALID_CHANNEL_DATA_RATE = 16;
    public static final int DAQD_SHUTDOWN = 17;
    public static final int DAQD_NO_TRENDER = 18;
    public static final int DAQD_NO_MAIN = 19;
    public static final int DAQD_NO_OFFLINE = 20;
    public static final int DAQD_THREAD_CREATE = 21;
    public static final int DAQD_TOO_MANY_CHANNELS = 22;
    public static final int DAQD_COMMAND_SYNTAX = 23;
    public static final int DAQD_SASL = 24;
    public static final int DAQD_NOT_SUPPORTED = 25;
    /**
     * Stays -1 until a version query answers DAQD_OK, so -1 in toString means that query did not
     * succeed.
     */
    protected int nds_version = -1;
    protected int nds_revision = -1;
    protected Socket sock = null;
    /**
     * Shared by every read helper; null until connect has succeeded.
     */
    protected DataInputStream input = null;
    protected DataOutputStream output = null;
    protected String hostname;
    protected int port;
    /**
     * Set only after both the version and the revision exchanges finish; disconnect clears it.
     */
    protected boolean connected = false;

    /**
     * Uses port 8088 when none is given.
     */
    public DAQ(String aHostname) {
        hostname = aHostname;
        port = 8088;
    }

    public DAQ(String aHostname, int aPort) {
        hostname = aHostname;
        port = aPort;
    }

    /**
     * Leaves hostname null and port 0.
     */
    public DAQ() {
    }

    /**
     * Opens the socket and wraps its streams, then runs the version and revision exchanges, so
     * every connection starts with those two commands.
     */
    public void connect() throws IOException {
        try {
            sock = new Socket(hostname, port);
            input = new DataInputStream(sock.getInputStream());
            output = new DataOutputStream(sock.getOutputStream());
            readVersion();
            readRevision();
            connected = true;
            System.out.println("Connected to " + hostname + ":" + port + ", version=" + nds_version + ", revision=" + nds_revision);
        } catch (IOException ex) {
            // Any IOException lands here, including a server error code that send reports as
            // UnknownHostException; the socket is closed and the exception rethrown with connected
            // still false.
            Logger.getLogger(DAQ.class.getName()).log(Level.SEVERE, null, ex);
            if (sock != null) {
                sock.close();
            }
            throw ex;
        }
    }

    /**
     * Requires a prior successful connect because the streams are null before it; an IOException
     * while closing is only logged, and connected is then left unchanged.
     */
    public void disconnect() {
        try {
            input.close();
            output.close();
            sock.close();
            connected = false;
        } catch (IOException ex) {
            Logger.getLogger(DAQ.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sends "version;" and, on DAQD_OK, reads the version itself as a second four-hex-digit reply.
     */
    public void readVersion() throws UnknownHostException, IOException {
        int resp = send("version;");
        if (resp == DAQD_OK) {
            nds_version = read_server_resp();
        }
    }

    /**
     * Same exchange as readVersion with the "revision;" command, storing the result in
     * nds_revision.
     */
    public void readRevision() throws UnknownHostException, IOException {
        int resp = send("revision;");
        if (resp == DAQD_OK) {
            nds_revision = read_server_resp();
        }
    }

    /**
     * Reads exactly four bytes and parses them as hexadecimal, so "000b" gives 11 and "0000" gives
     * DAQD_OK; non-hex text throws NumberFormatException.
     */
    public int read_server_resp() throws IOException {
        byte[] data = readBytes(4);
        return Integer.valueOf(new String(data), 16);
    }

    /**
     * Writes the command with a trailing newline, flushes, then blocks until the four-hex-digit
     * status that answers it arrives.
     */
    public int send(String command) throws UnknownHostException, IOException {
        System.out.println("Sending command: '" + command + "'");

        byte[] sdata = command.getBytes();
        byte[] data = new byte[command.length() + 1];
        System.arraycopy(sdata, 0, data, 0, command.length());
        data[command.length()] = '\n';
        output.write(data);
        output.flush();

        int resp = read_server_resp();
        // A status above 0 other than DAQD_SASL, or any negative status, becomes an
        // UnknownHostException carrying strerror's text, so callers testing for DAQD_OK only ever
        // see 0 or DAQD_SASL here.
        if (resp > 0 && resp != DAQD_SASL) {
            throw new UnknownHostException("Server response error: " + strerror(resp) + ", command: " + command);
        } else if (resp < 0) {
            throw new UnknownHostException("Server response error: " + strerror(resp));
        }

        return resp;
    }

    /**
     * Reads four bytes as a big-endian signed int, the byte order of every block header field.
     */
    public int read_int() throws IOException {
        return input.readInt();
    }

    /**
     * Reads two big-endian bytes as an unsigned value from 0 to 65535.
     */
    public int read_uint() throws IOException {
        return input.readUnsignedShort();
    }

    /**
     * Loops because one stream read may return fewer bytes than asked for; end of stream before
     * nbytes arrive raises EOFException, which is logged and rethrown.
     */
    public byte[] readBytes(int nbytes) throws IOException {
        byte[] data = new byte[nbytes];
        int sread = 0;
        try {
            while (sread < nbytes) {
                int count = input.read(data, sread, nbytes - sread);
                if (count < 0) {
                    throw new EOFException("Unexpected end of stream");
                }
                sread += count;
            }
        } catch (IOException ex) {
            Logger.getLogger(DAQ.class.getName()).log(Level.SEVERE, null, ex);
            throw ex;
        }

        return data;
    }

    /**
     * Reads bytes up to a line terminator from the same stream as the binary reads, turning each
     * byte into one char.
     */
    public String readLine() throws IOException {
        return input.readLine();
    }

    /**
     * Starts with at most 64 KiB and doubles the buffer only when it is full, never past nbytes,
     * so the returned array is exactly nbytes long; for 200000 bytes the sizes go 65536, 131072,
     * 200000.
     */
    private byte[] readBlockData(int nbytes) throws IOException {
        byte[] data = new byte[Math.min(nbytes, 65536)];
        int sread = 0;
        while (sread < nbytes) {
            if (sread == data.length) {
                // 2L keeps the doubling in long arithmetic so a large buffer cannot overflow int
                // before Math.min caps it at nbytes.
                data = Arrays.copyOf(data, (int) Math.min(nbytes, 2L * data.length));
            }
            int count = input.read(data, sread, data.length - sread);
            if (count < 0) {
                throw new EOFException("Unexpected end of data block");
            }
            sread += count;
        }
        return data;
    }

    /**
     * Fills the given block from the stream with five big-endian ints, then a payload whose size
     * follows from blen; the block passed in is the one returned unless it is a header block.
     */
    public NDSDataBlock readBlock(NDSDataBlock block) throws IOException, Exception {
        block.blen = read_int();
        block.secs = read_int();
        block.gps = read_int();
        block.gpsn = read_int();
        block.seq = read_int();
        System.out.println("blen = " + block.blen);
        System.out.println("secs = " + block.secs);
        System.out.println("gps = " + block.gps);
        System.out.println("gpsn = " + block.gpsn);
        System.out.println("seq = " + block.seq);

        // blen counts the four ints after it plus the payload, so blen 40 leaves 24 payload bytes;
        // a negative result means the header cannot be valid.
        int data_len = block.blen - 16;
        if (data_len < 0) {
            throw new Exception("Invalid block length: " + block.blen);
        }
        // 0xffffffff is the int -1; a secs of -1 marks a header block whose payload must split
        // into 12-byte entries, e.g. 24 bytes for 2 channels.
        if (block.secs == 0xffffffff) {
            int channels = data_len / 12;
            if (data_len != channels * 12) {
                throw new Exception("Configuration error");
            }
            // The payload is still read so the stream stays aligned on the next block header; it
            // is then discarded and null is returned to tell the caller to skip it.
            readBlockData(data_len);
            block = null;
        } else {
            // An ordinary block with no payload is rejected.
            if (data_len == 0) {
                throw new Exception("No data");
            }
            block.data = readBlockData(data_len);
            System.out.println("Read " + block.data.length + " bytes");
        }
        return block;
    }

    /**
     * Reads into a fresh block; returns null for a header block just like the form above.
     */
    public NDSDataBlock readBlock() throws IOException, Exception {
        return readBlock(new NDSDataBlock());
    }

    /**
     * Maps a status code to text; negatives and anything above DAQD_NOT_SUPPORTED fall to "unknown
     * error".
     */
    public static String strerror(int errornum) {
        switch (errornum) {
            case DAQD_OK:
                return "Successful completion";
            case DAQD_ERROR:
                return "Unspecified error";
            case DAQD_NOT_CONFIGURED:
                return "DAQ structure not initialized";
            case DAQD_INVALID_IP_ADDRESS:
                return "Invalid IP address";
            case DAQD_INVALID_CHANNEL_NAME:
                return "Invalid channel name";
            case DAQD_SOCKET:
                return "Client failed to get socket";
            case DAQD_SETSOCKOPT:
                return "Unable to set client socket options";
            case DAQD_CONNECT:
                return "Unable to connect to server";
            case DAQD_BUSY:
                return "NDS server is overloaded";
            case DAQD_MALLOC:
                return "Insufficient memory for allocation";
            case DAQD_WRITE:
                return "Error occurred trying to write to socket";
            case DAQD_VERSION_MISMATCH:
                return "Communication protocol version mismatch";
            case DAQD_NO_SUCH_NET_WRITER:
                return "No such net-writer";
            case DAQD_NOT_FOUND:
                return "Requested data were not found.";
            case DAQD_GETPEERNAME:
                return "Could not get clients IP address";
            case DAQD_DUP:
                return "Error in dup().";
            case DAQD_INVALID_CHANNEL_DATA_RATE:
                return "Requested data rate is invalid for channel";
            case DAQD_SHUTDOWN:
                return "Shutdown request failed.";
            case DAQD_NO_TRENDER:
                return "Trend data are not available";
            case DAQD_NO_MAIN:
                return "Full channel ata are not available";
            case DAQD_NO_OFFLINE:
                return "Offline data are not available";
            case DAQD_THREAD_CREATE:
                return "Unable to create listener thread.";
            case DAQD_TOO_MANY_CHANNELS:
                return "Too many channels requested.";
            case DAQD_COMMAND_SYNTAX:
                return "Command syntax error";
            case DAQD_SASL:
                return "Request SASL authentication protocol";
            case DAQD_NOT_SUPPORTED:
                return "Requested feature is not supported";
            default:
                return "unknown error";
        }
    }

    /**
     * Bytes per whole sample: complex counts both 4-byte parts, giving 8, and _undefined falls
     * through to 1.
     */
    public static long data_type_size(DAQDataType dtype) {
        switch (dtype) {
            case _16bit_integer:
                return 2;
            case _32bit_integer:
            case _32bit_float:
                return 4;
            case _64bit_integer:
            case _64bit_double:
                return 8;
            case _32bit_complex:
                return 8;
            default:
                return 1;
        }
    }

    /**
     * Bytes per numeric word: unlike data_type_size, complex gives 4 because each of its parts is
     * a 32-bit float.
     */
    long data_type_word(DAQDataType dtype) {
        switch (dtype) {
            case _16bit_integer:
                return 2;
            case _32bit_integer:
            case _32bit_float:
            case _32bit_complex:
                return 4;
            case _64bit_integer:
            case _64bit_double:
                return 8;
            default:
                return 1;
        }
    }

    /**
     * Largest magnitude used for each type; float and complex share 1e38, double uses 8e307 and
     * _undefined gives 0.
     */
    double data_type_max(DAQDataType dtype) {
        switch (dtype) {
            case _16bit_integer:
                return Short.MAX_VALUE;
            case _32bit_integer:
                return Integer.MAX_VALUE;
            case _32bit_float:
            case _32bit_complex:
                return 1e+38;
            case _64bit_integer:
                return Long.MAX_VALUE;
            case _64bit_double:
                return 8e+307;
            default:
                return 0;
        }
    }

    /**
     * Text names for the data types; data_type_code inverts this mapping.
     */
    public static String data_type_name(DAQDataType dtype) {
        switch (dtype) {
            case _16bit_integer:
                return "int_2";
            case _32bit_integer:
                return "int_4";
            case _32bit_float:
                return "real_4";
            case _64bit_integer:
                return "int_8";
            case _64bit_double:
                return "real_8";
            case _32bit_complex:
                return "complex_8";
            default:
                return "undefined";
        }
    }

    /**
     * Compares name against each data_type_name result; an unmatched name gives _undefined and a
     * null name throws NullPointerException.
     */
    DAQDataType data_type_code(String name) {
        if (name.equals(data_type_name(DAQDataType._16bit_integer))) {
            return DAQDataType._16bit_integer;
        }
        if (name.equals(data_type_name(DAQDataType._32bit_complex))) {
            return DAQDataType._32bit_complex;
        }
        if (name.equals(data_type_name(DAQDataType._32bit_float))) {
            return DAQDataType._32bit_float;
        }
        if (name.equals(data_type_name(DAQDataType._32bit_integer))) {
            return DAQDataType._32bit_integer;
        }
        if (name.equals(data_type_name(DAQDataType._64bit_double))) {
            return DAQDataType._64bit_double;
        }
        if (name.equals(data_type_name(DAQDataType._64bit_integer))) {
            return DAQDataType._64bit_integer;
        }
        return DAQDataType._undefined;
    }

    public String toString() {
        return hostname + ":" + port + ", (" + nds_version + ", " + nds_revision + ")";
    }
}
