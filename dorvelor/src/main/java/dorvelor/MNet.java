/*
 * Static helpers for a binary stream protocol built on DataInputStream and DataOutputStream, which
 * use big-endian byte order. Strings travel as a 4-byte length followed by that many bytes in the
 * platform default charset; doubles as 8 IEEE 754 bytes, decoded and encoded by hand in
 * unpack_double and pack_double; floats as two ints, a mantissa and an exponent; and sample blocks
 * as packed shorts or ints scaled by a slope. The read helpers log IOExceptions and return a
 * sentinel (-1, 0, null or an array left partly at zero) instead of throwing, so callers must
 * check the results.
 */
package dorvelor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MNet {


    public static void fsendInt(DataOutputStream output, int val){
        try {
            output.writeInt(val);
        } catch (IOException ex) {
            Logger.getLogger(MNet.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static int freadInt(DataInputStream input){
        try {
            // On failure -1 is returned, which cannot be told apart from a real -1 on the wire.
            return input.readInt();
        } catch (IOException ex) {
            Logger.getLogger(MNet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return -1;
    }
    public static void fsendLong(DataOutputStream output, long val){
        try {
            output.writeLong(val);
        } catch (IOException ex) {
            Logger.getLogger(MNet.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static long freadLong(DataInputStream input){
        try {
            return input.readLong();
        } catch (IOException ex) {
            Logger.getLogger(MNet.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Same -1 sentinel as freadInt, here as a long.
        return -1;
    }

    public static String freadString(DataInputStream input){
        try {
            // length-prefixed byte string
            int slen = freadInt(input);
            if (slen < 0) {
                Logger.getLogger(MNet.class.getName()).log(Level.SEVERE, "invalid string length: " + slen);
                return null;
            }
            // read in chunks so the buffer only grows with the bytes actually received
            int chunkSize = Math.min(slen, 8192);
            ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
            byte[] chunk = new byte[chunkSize];
            int remaining = slen;
            while (remaining > 0) {
                int n = Math.min(remaining, chunk.length);
                // readFully blocks until n bytes arrive or throws EOFException, which is caught
                // below and turns the result into null.
                input.readFully(chunk, 0, n);
                buf.write(chunk, 0, n);
                remaining -= n;
            }
            // Decodes with the platform default charset, which must match the charset the sender
            // used in getBytes.
            return new String(buf.toByteArray());
        } catch (IOException ex) {
            Logger.getLogger(MNet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public static void fsendString(DataOutputStream output, String s){
        try {
            // The length prefix is the byte count, not the character count, so multibyte
            // characters are counted correctly; flush pushes the message out immediately.
            byte[] bytes = s.getBytes();
            output.writeInt(bytes.length);
            output.write(bytes);
            output.flush();
        } catch (IOException ex) {
            Logger.getLogger(MNet.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static float freadFloat(DataInputStream input){
        // The mantissa is scaled by 2^24 and the result by 2^exp: mant 8388608 (2^23) with exp 1
        // gives 0.5 * 2 = 1.0.
        long mant = freadInt(input);
        long exp  = freadInt(input);
        float fmant = (float) (mant/Math.pow(2,24));
        return (float) (fmant * Math.pow(2, exp));
    }

    public static double freadDouble(DataInputStream input){
        try {
            int nbytes = 8;
            byte[] data = new byte[nbytes];
            input.readFully(data);
            // The eight bytes are decoded as a big-endian IEEE 754 double; a failed read returns
            // 0.
            return unpack_double(data, 1);
        } catch (IOException ex) {
            Logger.getLogger(MNet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return 0;
    }

    public static double[] freadDataD(DataInputStream input, int N){
        double[] sout = new double[N];

        for(int kk = 0; kk < N; ++kk){
            sout[kk] = freadDouble(input);
        }
        return sout;
    }

    public static float[] freadDataF(DataInputStream input, int N){
        float[] sout = new float[N];

        for(int kk = 0; kk < N; ++kk){
        	sout[kk] = freadFloat(input);
        }
        return sout;
    }

    public static double[] freadDataS(DataInputStream input, int N, double slope){
        double[] sout = new double[N];
        try {
            // N samples of 2 bytes each are read in one readFully call, so a short stream fails
            // the whole block and leaves the array at zeros.
            int nbytes = 2*N;
            byte[] data = new byte[nbytes];
            input.readFully(data);
            ByteBuffer bb = ByteBuffer.wrap(data);
            int kk = 0;
            while (bb.remaining() > 1) {
            	// ByteBuffer defaults to big-endian; with slope 0.01 a short of 1234 becomes
            	// 12.34.
            	sout[kk] = slope * bb.getShort(); //multiply by the slope as well...
            	kk++;
            }
        } catch (IOException ex) {
        	Logger.getLogger(MNet.class.getName()).log(Level.SEVERE, null, ex);
		}
        return sout;
    }

    public static double[] freadDataL(DataInputStream input, int N, double slope){
        double[] sout = new double[N];
        try {
        	// Four bytes per sample, read as big-endian signed ints and scaled by slope like
        	// freadDataS.
        	int nbytes = 4*N;
            byte[] data = new byte[nbytes];
            input.readFully(data);
            
            ByteBuffer bb = ByteBuffer.wrap(data);
            int kk = 0;
            while (bb.remaining() > 3) {
            	sout[kk] = slope * bb.getInt(); //multiply by the slope as well...
            	kk++;
            }
        } catch (IOException ex) {
        	Logger.getLogger(MNet.class.getName()).log(Level.SEVERE, null, ex);
		}
        return sout;
    }

    /**
     * Bit layout: 1 sign bit, 11 exponent bits, then 52 fraction bits split into the high 28 (fhi)
     * and the low 24 (flo). Bytes 40 08 00 00 00 00 00 00 give s=0, e=1024, fhi=0x8000000, so x =
     * 0.5 + 1 = 1.5, e = 1, result 3.0.
     */
    public static double unpack_double(byte[] bytes, int incr) {
        int s = (bytes[0] >> 7) & 1;
        int e = (bytes[0] & 0x7f) << 4;
        // The shift sign-extends the byte, so the 0xf mask keeps only its top four bits.
        e |= (bytes[1] >> 4) & 0xf;
        long fhi = ((long)(bytes[1] & 0xf)) << 24;
        fhi |= (long) (bytes[2] & 0xff) << 16;
        fhi |= (long) (bytes[3] & 0xff) << 8;
        fhi |= (long) bytes[4] & 0xff;
        long flo = ((long)(bytes[5] & 0xff)) << 16;
        flo |= (long) (bytes[6] & 0xff) << 8;
        flo |= (long) bytes[7] & 0xff;

        // Rebuilds the 52-bit fraction as (fhi + flo/2^24) / 2^28, a value in [0, 1).
        double x = fhi + flo/(0xffffff+1.0);
        x /= (0xfffffff+1.0);

        // An exponent field of 0 means zero or subnormal: no implicit leading 1, and a fixed
        // exponent of -1022.
        if (e == 0)
            e = -1022;
        else {
            x += 1.0;
            e -= 1023;
        }
        x *= Math.pow(2.0, e);
        if (s == 1) x = -x;
        return x;
    }

    /**
     * Inverse of unpack_double. For 3.0, frexp gives 0.75 and 2, which becomes f=1.5 and e=1, then
     * e=1024 and f=0.5; f*2^28 puts fhi=0x8000000 and flo=0, producing bytes 40 08 00 00 00 00 00
     * 00. Zero produces eight zero bytes.
     */
    public static byte[] pack_double(double x){
        int s;
        if(x < 0.0){
            s = 1;
            x = -x;
        }else{
            s = 0;
        }

        byte[] data = new byte[8];
        FRexpResult fres = FRexpResult.frexp(x);
        double f = fres.mantissa;
        int e = fres.exponent;
        // Doubling moves a mantissa in [0.5, 1) into the [1, 2) form whose leading 1 is implicit
        // in the format.
        if((0.5 <= f) && (f < 1.0)){
            f *= 2.0;
            e -= 1;
        }else if(f == 0.0){
        	e = 0;
        }else{
        	// Any other mantissa prints a message and returns the eight zero bytes.
        	System.err.println("out or range");
        	return data;
        }

        if(e >= 1024){
        	System.err.println("float too large to pack with d format");
        	return data;
        }else if(e < -1022){
            // Below the smallest normal exponent the value is shifted into a subnormal fraction
            // and stored with exponent field 0.
            f *= Math.pow(2.0, 1022+e);
            e = 0;
        }else if (e == 0 && f == 0.0){
        }else{
            // Adds the 1023 bias and drops the implicit leading 1 so only the fraction is stored.
            e += 1023;
            f -= 1.0;
        }

        // Takes the top 28 fraction bits into fhi, then scales the rest by 2^24 and rounds it into
        // flo.
        f *= (0xfffffff+1.0);
        long fhi = (long) Math.floor(f);
        f -= fhi;
        f *= (0xffffff+1);
        long flo = (long) Math.floor(f+0.5);

        // Packs sign, the 11 exponent bits and the fraction into eight bytes, most significant
        // first, matching what unpack_double reads.
        data[0] = (byte) (((s << 7) | (e >> 4)) & 0xff);
        data[1] = (byte) ((((e&0xf) << 4) | (fhi >> 24)) & 0xff);
        data[2] = (byte) ((fhi >> 16) & 0xff);
        data[3] = (byte) ((fhi >> 8) & 0xff);
        data[4] = (byte) (fhi & 0xff);
        data[5] = (byte) ((flo >> 16) & 0xff);
        data[6] = (byte) ((flo >> 8) & 0xff);
        data[7] = (byte) (flo & 0xff);

        return data;
    }

    public static class FRexpResult{
        public int exponent = 0;
        public double mantissa = 0.0;
        /**
         * Splits the raw bits into exponent and a 53-bit integer mantissa, then halves the
         * mantissa while raising the exponent until it is below 1.0, so it ends in [0.5, 1); 3.0
         * yields mantissa 0.75, exponent 2, and 1.0 yields 0.5, exponent 1. NaN, infinity and zero
         * are returned unchanged with exponent 0; the value+value==value test catches zero.
         */
        public static FRexpResult frexp(double value){
            FRexpResult result = new FRexpResult(); // structure to hold exponent (int) and mantissa(double) values
            long bits = Double.doubleToLongBits(value);

            double realMant = 1.0;
            // Test for NaN, infinity, and zero.
            if (Double.isNaN(value) || value + value == value || Double.isInfinite(value)){
                result.exponent = 0;
                result.mantissa = value;
            }else{
                boolean neg = (bits < 0); // is value negative?
                int exponent = (int)((bits >> 52) & 0x7ffL); // extract the exponent
                long mantissa = bits & 0xfffffffffffffL; // extract the mantissa                
                // An exponent field of 0 marks a subnormal: it is treated as 1 and gets no
                // implicit 53rd bit.
                if(exponent == 0){
                  exponent++;
                }else{
                  mantissa = mantissa |(1L<<52);
                }
                // Remove the exponent bias (1023) and the 52 mantissa bits.
                exponent = exponent - 1075;
                realMant = mantissa;
                while(realMant >= 1.0){
                  mantissa >>= 1;
                  realMant /= 2;
                  exponent++;
                }                
                if(neg){
                  realMant *= -1;
                }
                result.exponent = exponent;
                result.mantissa = realMant;
            }
            return result;
        }
    }
        
}
