// Stand-in for Nokia's com.nokia.mid.sound.Sound (Nokia UI API, served by no registry): the tone
// player is a device, so each call prints one line, and a play ends a short while later with
// event 1 (stopped) to the listener, from a timer, as a phone does when its tone runs out.
package com.nokia.mid.sound;

import java.util.Timer;
import java.util.TimerTask;

public class Sound {
    public static final int SOUND_STOPPED = 1;
    private static final long PLAY_MILLIS = 200;
    private static final Timer timer = new Timer();
    private SoundListener listener;
    private TimerTask ending;
    private int length;

    public Sound(byte[] data, int type) {
        System.out.println("Sound: new, " + data.length + " bytes of type " + type);
        this.length = data.length;
    }

    public void init(byte[] data, int type) {
        System.out.println("Sound: init, " + data.length + " bytes of type " + type);
        this.length = data.length;
    }

    public void setGain(int gain) {
        System.out.println("Sound: gain " + gain);
    }

    public void setSoundListener(SoundListener listener) {
        System.out.println("Sound: listener set");
        this.listener = listener;
    }

    public synchronized void play(int loops) {
        System.out.println("Sound: play " + this.length + " bytes, " + loops + " time(s)");
        cancelEnding();
        this.ending = new TimerTask() {
            public void run() {
                listener.soundStateChanged(Sound.this, SOUND_STOPPED);
            }
        };
        // A loops of 0 ends at once here, unlike Nokia's Sound, where 0 repeats the tone
        // endlessly.
        timer.schedule(this.ending, PLAY_MILLIS * loops);
    }

    public synchronized void stop() {
        System.out.println("Sound: stop");
        cancelEnding();
    }

    private void cancelEnding() {
        if (this.ending != null) {
            this.ending.cancel();
            this.ending = null;
        }
    }
}
