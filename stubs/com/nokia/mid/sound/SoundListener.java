// Stand-in for Nokia's com.nokia.mid.sound.SoundListener (Nokia UI API, served by no registry).
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
