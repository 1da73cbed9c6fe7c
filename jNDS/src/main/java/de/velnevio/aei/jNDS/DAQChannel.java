/*
 * Describes one channel from a server channel listing and, later, its samples. The constructors
 * parse either a fixed-layout hex record (STATUS2) from an NDSByteBuffer or a nine-line text
 * record (STATUS3), which readStatus3 reads from the socket or from a buffer through LineSource.
 * setData then decodes the byte payloads of a run of data blocks into the float array, using the
 * channel's data type to size and read each sample.
 */
package de.velnevio.aei.jNDS;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class DAQChannel {
	public static int STATUS2 = 0;
	public static int STATUS3 = 1;
	private String name;
	private double rate;
	private int tpnum;
	private ChanType type;
	private int bps;
	private int chNum;
	private DAQDataType data_type;
	private SignalConv s;
	private float[] data;

	/**
	 * Reads the nine lines straight off the server connection, so it must be called while a
	 * "status channels 3" reply is being consumed.
	 */
	public DAQChannel(NDS1 nds) throws IOException {
		readStatus3(nds::readLine);
	}

	/** Where a channel's status-3 record, one field a line, is read from. */
	private interface LineSource {
		String readLine() throws IOException;
	}

	/**
	 * Field order is fixed: name; then rate, data type code, test-point number and group number in
	 * hex; then units; then gain, slope and offset as decimal floats. Rate "800" gives 2048.0, and
	 * data type code 4 gives _32bit_float.
	 */
	private void readStatus3(LineSource in) throws IOException {
		name = in.readLine();
		rate = Integer.valueOf(in.readLine(), 16);
		data_type = DAQDataType.cvt_daq_data_type(Integer.valueOf(in.readLine(), 16));
		tpnum = Integer.valueOf(in.readLine(), 16);
		type = ChanType.cvt_group_chantype(Integer.valueOf(in.readLine(), 16));
		s = new SignalConv();
		s.signal_units = in.readLine();
		s.signalGain = Float.parseFloat(in.readLine());
		s.signal_slope = Float.parseFloat(in.readLine());
		s.signal_offset = Float.parseFloat(in.readLine());
	}

	public String getName() {
		return name;
	}

	public double getRate() {
		return rate;
	}

	public int getTpnum() {
		return tpnum;
	}

	public ChanType getType() {
		return type;
	}

	public float[] getData() {
		return data;
	}

	public int length() {
		return data.length;
	}

	public int getBps() {
		return bps;
	}

	public int getChNum() {
		return chNum;
	}

	public DAQDataType getData_type() {
		return data_type;
	}

	public SignalConv getS() {
		return s;
	}

	public DAQChannel() {
		s = new SignalConv();
	}

	public DAQChannel(NDSByteBuffer bb, int method) throws Exception {
		if (method == STATUS2) {
			System.out.println("Read: " + new String(bb.getData()));
			s = new SignalConv();
			name = bb.get_string();
			System.out.println("Name: " + name);
			// The name sits at the start of the record and the numeric fields begin at byte 40,
			// each as eight hex digits.
			bb.setOffset(40);
			rate = bb.get_int();
			tpnum = bb.get_int();
			// This word packs the group number in its high 16 bits and the data type code in the
			// low 16, so 0x03E80004 gives group 1000 (cMTrend) and _32bit_float.
			int val = bb.get_int();
			type = ChanType.cvt_group_chantype(val >> 16);
			data_type = DAQDataType.cvt_daq_data_type(val & 0xffff);
			// Gain, slope and offset arrive as hex IEEE bit patterns, so "3f800000" reads as 1.0.
			s.signalGain = bb.get_float();
			s.signal_slope = bb.get_float();
			s.signal_offset = bb.get_float();
			s.signal_units = bb.get_string();
		} else if (method == STATUS3) {
			readStatus3(bb::get_line);
		} else {
			throw new Exception("Unknown reading method");
		}
	}

	/**
	 * The first pass totals the payload bytes to size the float array; the second decodes each
	 * block in order, appending after the previous one, so an 8-byte and a 16-byte float block
	 * give 6 samples. Each block's length must also be a multiple of the sample size so that no
	 * sample straddles two blocks.
	 */
	void setData(ArrayList<NDSDataBlock> blocks) throws Exception {
		Iterator<NDSDataBlock> block;
		block = blocks.iterator();
		int bytes = 0;
		while (block.hasNext()) {
			bytes += block.next().getData().length;
		}
		if ((bytes % data_type.getBytes()) != 0) {
			throw new Exception("Cannot parse blocks into data");
		}
		data = new float[bytes / data_type.getBytes()];
		int value = 0;
		block = blocks.iterator();

		while (block.hasNext()) {
			NDSDataBlock b = block.next();
			if (b.getData().length % data_type.getBytes() != 0) {
				throw new Exception("Cannot parse block into data");
			}
			int bval = b.getData().length / data_type.getBytes();
			DataInputStream is = new DataInputStream(new ByteArrayInputStream(b.getData()));
			int start = value;
			for (int i = 0; i < bval; i++) {
				try {
					// A failed read is printed and its slot left 0 while the index still moves on,
					// keeping later samples in place.
					data[start + i] = readSample(is);
				} catch (IOException e) {
					e.printStackTrace();
				}
				value++;
			}
		}
	}

	/** Reads one sample as the channel's data type; a complex sample gives its real part. */
	private float readSample(DataInputStream is) throws IOException {
		// DataInputStream reads big-endian; 32- and 64-bit integers are rounded to the nearest
		// float, and _32bit_float and _undefined both take the default branch.
		switch (data_type) {
		case _16bit_integer:
			return is.readShort();
		case _32bit_integer:
			return is.readInt();
		case _64bit_integer:
			return is.readLong();
		case _64bit_double:
			return (float) is.readDouble();
		case _32bit_complex:
			float real = is.readFloat();
			is.readFloat();
			return real;
		default:
			return is.readFloat();
		}
	}

	public String toString() {
		return "Channel: name=" + name + ", rate=" + rate + ", tpnum=" + tpnum + ", type=" + type + ", data_type=" + data_type + ", conv=(" + s + ")";
	}
}
