package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's Sound, the phone's speaker, which no registry serves. It keeps the state
 * that callers ask for (playing after play, stopped after init or stop) and makes no sound.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int FORMAT_TONE = 1;

    private static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    /**
     * A beep of freq Hz lasting duration ms; like any other tune, it sounds only after play.
     */
    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int format) {
        state = SOUND_STOPPED;
    }

    public void setGain(int gain) {
        // No speaker here, so the gain acts on nothing.
    }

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
