/*
 * Holds a channel's units text with the gain, slope and offset parsed from a channel listing;
 * DAQChannel fills these fields directly through package access, and toString prints all four.
 */
package de.velnevio.aei.jNDS;

public class SignalConv {
    public SignalConv() {
    }
       protected float signalGain;

        protected float signal_slope;
        protected float  signal_offset;
        protected String signal_units;

        public String toString() {
            return "gain=" + signalGain + ", slope=" + signal_slope + ", offset=" + signal_offset + ", units=" + signal_units;
        }

        public float getSignalGain() {
            return signalGain;
        }

        public float getSignal_offset() {
            return signal_offset;
        }

        public float getSignal_slope() {
            return signal_slope;
        }

        public String getSignal_units() {
            return signal_units;
        }
}
