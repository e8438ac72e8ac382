package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's Sound on the emulator, which has no speaker here: it plays nothing, but
 * keeps its state, playing from play until stop.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    /**
     * This stub stays playing until stop, even though nothing plays.
     */
    public void play(int loop) {
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
