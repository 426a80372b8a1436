// Stand-in for the MIDI file library com.batalmid.mid (no registry serves it).
package com.batalmid.mid.event;

/** Control change (0xBn). */
public class Controller extends ChannelEvent {

    public Controller(long tick, int channel, int controllerType, int value) {
        super(tick, CONTROLLER, channel, controllerType, value);
    }

    public int getControllerType() {
        return mValue1;
    }

    public int getValue() {
        return mValue2;
    }
}
