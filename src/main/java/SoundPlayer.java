/*
 * Plays short sound effects and vibration through one shared Nokia Sound object, gated by the
 * game's option flags. The constructor loads every clip into the static soundData table, then
 * creates the player and registers itself as listener, so stopAll and play need an instance to
 * have been built first. play restarts the shared player with the chosen clip and stores its
 * priority in currentPriority, and the listener sets that back to zero when playback stops.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.InputStream;

public class SoundPlayer implements SoundListener {
    private volatile boolean disabled = false;
    private volatile int playState = 1;
    private static Sound player = null;
    private static volatile int currentPriority = 0;
    static int soundCount = 9;
    static byte[][] soundData = new byte[soundCount][];
    /**
     * Byte lengths of the clips, read back to back from one resource in this order: 271 bytes in
     * all.
     */
    int[] soundSizes = {129,13,18,14,20,18,18,24,17};
    /**
     * Priority per clip index; clip 0 has the lowest.
     */
    byte[] soundPriorities = {1,2,2,2,3,4,4,5,5};

    public void soundStateChanged(Sound sound, int event) {
         if(sound == player && event == Sound.SOUND_STOPPED) {
             this.setPlayState(1);
             currentPriority = 0;
         }

    }

    private synchronized void setPlayState(int state) {
         this.playState = state;
    }

    private synchronized void setDisabled(boolean disabled) {
         this.disabled = disabled;
    }

    void stop() {
         this.setDisabled(true);
         player.stop();
    }

    void resume() {
         this.setDisabled(false);
    }

    public static void stopAll() {
         player.stop();
         currentPriority = 0;
    }

    // A sound only interrupts the current one if its priority is not lower.
    public void play(int index, int gain, boolean unused) {
         // Also needs sound option 0 on and no stop call in effect. Example: while a priority-4
         // clip plays, a priority-2 request is dropped and a priority-5 request restarts the
         // player.
         if(!this.disabled && soundPriorities[index] >= currentPriority && Tunnel.options[0]) {
             try {
                 player.stop();
                 player.init(soundData[index], 1);
                 player.setGain(gain);
                 player.play(1);
                 this.setPlayState(0);
                 currentPriority = soundPriorities[index];
             } catch (Exception e) {
                 System.out.println("Sound crashed");
                 this.setPlayState(1);
                 currentPriority = 0;
             }
         }

    }

    void vibrate(int frequency, long duration) {
         if(Tunnel.options[1]) {
             try {
                 DeviceControl.startVibra(frequency, duration);
             } catch (Exception e) {
                 ;
             }
         }

    }

    public void loadSounds() {
         InputStream stream = null;

         try {
             stream = this.getClass().getResourceAsStream("/sfx.all");

             for(int index = 0; index < soundCount; ++index) {
                 SoundPlayer.soundData[index] = new byte[this.soundSizes[index]];
                 // Each new DataInputStream still reads from the shared stream's current position;
                 // a short file throws here and leaves later entries null.
                 new DataInputStream(stream).readFully(soundData[index]);
             }
             stream.close();
         } catch (Exception e) {
             System.out.println("Could not load sound");
         }

    }

    public SoundPlayer() {
         this.loadSounds();
         player = new Sound(soundData[0], 1);
         player.setSoundListener(this);
    }
}
