// Stand-in for the MIDI file library com.batalmid.mid (no registry serves it).
package com.batalmid.mid.event.meta;

/** Time signature (FF 58 04 nn dd cc bb), dd stored as the power of two of the denominator. */
public class TimeSignature extends MetaEvent {

    private int mNumerator = 4;
    private int mDenominator = 4;
    private int mMeter = 24;
    private int mDivision = 8;

    public TimeSignature() {
        this(0);
    }

    public TimeSignature(long tick) {
        super(tick, TIME_SIGNATURE);
    }

    public void setTimeSignature(int numerator, int denominator, int meter, int division) {
        mNumerator = numerator;
        mDenominator = denominator;
        mMeter = meter;
        mDivision = division;
    }

    @Override
    protected byte[] getData() {
        int log2 = 0;
        while ((1 << (log2 + 1)) <= mDenominator) {
            log2++;
        }
        return new byte[] {(byte) mNumerator, (byte) log2, (byte) mMeter, (byte) mDivision};
    }
}
