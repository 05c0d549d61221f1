/*
 * Runs the MIDlet: it creates the game canvas, keeps the four option flags and the best score in a
 * record store, and drives the LCDUI menus and forms shown around the game. Each show method
 * builds a fresh screen, points its commands back here and sets state, and commandAction switches
 * on that state: 1 main menu, 3 options list, 4 text form, 5 pause menu. mainMenu remembers which
 * menu opened the options or text screen so the way back returns there. Starting or resuming play
 * sets fields on game directly and restarts its thread.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Tunnel extends MIDlet implements CommandListener {
    private static Tunnel instance;
    public GameCanvas game;
    /**
     * Shared flags, also read by the sound code: 0 enables sound, 1 vibration and 2 the backlight;
     * their order matches the options list items.
     */
    public static boolean[] options = { true, true, true, true };
    public boolean introShowing = true;
    public int highScore;
    private byte state;
    private int selectedIndex;
    private List menu = null;
    private Form form = null;
    private Command backCommand;
    /**
     * Texts from the help resource, addressed by fixed index everywhere; empty until startApp runs
     * loadStrings.
     */
    private String[] strings = new String[0];
    private boolean mainMenu = true;
    private boolean errorShown = false;

    public Tunnel() {
        instance = this;
    }

    protected void destroyApp(boolean unconditional) {
        this.syncSettings(false);
        this.notifyDestroyed();
    }

    protected void pauseApp() {
        this.notifyPaused();
    }

    protected void startApp() {
        // startApp runs again after a pause, and since the game exists by then, setup happens only
        // once.
        if(this.game != null) {
            return;
        }
        // Strings must load first because the back command takes its label from them.
        this.loadStrings();
        this.backCommand = new Command(strings[4], Command.BACK, 1);
        this.game = new GameCanvas(this);
        this.syncSettings(true);
        Display.getDisplay(this).setCurrent(this.game);
        this.game.startThread();
        System.gc();
    }

    // Record layout: four option flags, then the best score as a little-endian 16-bit value.
    private void syncSettings(boolean load) {
        try {
            RecordStore store = RecordStore.openRecordStore("TH7210",
                                                           true);
            byte[] record;
            if(load) {
                // An empty store keeps the defaults: all options on and highScore 0.
                if(store.getNumRecords() != 0) {
                    record = new byte[6];
                    store.getRecord(1, record, 0);
                    options[0] = record[0] == 1;
                    options[1] = record[1] == 1;
                    options[2] = record[2] == 1;
                    options[3] = record[3] == 1;
                    // Bytes 4 and 5 hold the low and high halves, e.g. 0x10 and 0x27 give 10000.
                    this.highScore = record[4] & 255 | (record[5] & 255) << 8;
                    // The saved backlight flag is applied at once, as full brightness or off.
                    if(this.options[2]) {
                        DeviceControl.setLights(0, 100);
                    } else {
                        DeviceControl.setLights(0, 0);
                    }
                }
            } else {
                record = new byte[6];
                record[0] = (byte)(options[0] ? 1 : 0);
                record[1] = (byte)(options[1] ? 1 : 0);
                record[2] = (byte)(options[2] ? 1 : 0);
                record[3] = (byte)(options[3] ? 1 : 0);
                // Only the low 16 bits of the score are stored.
                record[4] = (byte)(this.highScore & 255);
                record[5] = (byte)(this.highScore >> 8);
                // The store holds a single record, overwritten when present and created otherwise.
                if(store.getNumRecords() == 1) {
                    store.setRecord(1, record, 0, 6);
                } else {
                    store.addRecord(record, 0, 6);
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("LoadScore error:" + e);
        }

    }

    public void commandAction(Command com, Displayable dis) {
        switch(this.state) {
        // The main menu is IMPLICIT, so selecting an item arrives here and only the highlighted
        // index matters.
        case 1:
            this.selectedIndex = this.menu.getSelectedIndex();
            switch(this.selectedIndex) {
            // New game resets level, lives, health, score and weapon, marks the level for loading
            // and hands the display to the canvas; pausePainting stays set while these fields
            // change.
            case 0:
                GameCanvas.level=1;
                game.levelComplete=false;
                game.gameOver=false;
                game.levelLoading=true;
                game.levelData=null;
                GameCanvas.pausePainting=true;
                state = 10;
                game.lives=3;
                game.playerHealth=100;
                game.inGame=false;
                Display.getDisplay(this).setCurrent(game);
                this.menu = null;
                game.score=0;
                game.weaponType=0;
                game.startThread();
                GameCanvas.pausePainting=false;
                break;
            case 1:
                this.menu = null;
                this.showResult();
                break;
            case 2:
                this.menu = null;
                this.showOptionsMenu();
                break;
            case 3:
                this.menu = null;
                this.showHelp();
                break;
            case 4:
                this.menu = null;
                this.showAbout();
                break;
            case 5:
                // Settings are written before leaving, and exit goes through destroyApp, which
                // writes them again.
                this.syncSettings(false);
                this.menu = null;
                Display.getDisplay(this).setCurrent(null);
                this.exit();
            }
            break;
        case 3:
            // Only the back command counts here: it copies the checked items into options, stops
            // any playing sound if sound was turned off and applies the backlight flag.
            if(com == this.backCommand) {
                this.menu.getSelectedFlags(this.options);
                if(!this.options[0]) {
                    SoundPlayer.stopAll();
                }

                if(this.options[2]) {
                    DeviceControl.setLights(0, 100);
                } else {
                    DeviceControl.setLights(0, 0);
                }

                this.menu = null;
                if(this.mainMenu) {
                    this.showMainMenu();
                } else {
                    this.showPauseMenu();
                }
            }
            break;
        case 4:
            // Result, help and about forms close on any command and return to whichever menu
            // opened them.
            this.form = null;
            if(this.mainMenu) {
                this.showMainMenu();
            } else {
                this.showPauseMenu();
            }
            break;
        case 5:
            this.selectedIndex = this.menu.getSelectedIndex();
            switch(this.selectedIndex) {
            case 0:
                // Resume keeps level, score and levelData, unlike entry 1, which resets them.
                this.menu=null;
                game.paused=false;
                game.locked=true;
                Display.getDisplay(this).setCurrent(game);
                game.inGame = true;
                game.exitRequested = false;
                game.startThread();
                System.gc();
                break;
            case 1:
                // Restart from the pause menu resets the same fields as a new game from the main
                // menu but leaves inGame and pausePainting as they are.
                GameCanvas.level=1;
                game.levelComplete=false;
                game.gameOver=false;
                game.levelLoading=true;
                this.menu=null;
                game.levelData=null;
                this.state=10;
                game.lives=3;
                Display.getDisplay(this).setCurrent(game);
                game.score=0;
                game.weaponType=0;
                game.playerHealth=100;
                game.startThread();
                break;
            case 2:
                this.menu = null;
                this.showOptionsMenu();
                break;
            case 3:
                this.menu = null;
                this.showHelp();
                break;
            case 4:
                // Quitting to the main menu clears inGame and drops levelData before the menu is
                // built.
                game.inGame=false;
                this.menu = null;
                game.levelData=null;
                System.gc();
                this.showMainMenu();
            }
        }

    }

    public void showResult() {
        System.gc();
        this.form = new Form(this.strings[7]);
        // errorShown adds an extra line on the next showing only, since it is cleared right after.
        this.form.append(this.strings[16] + this.highScore + "\n");
        if(this.errorShown) {
            this.form.append(this.strings[17]);
        }

        this.errorShown = false;
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
        this.state = 4;
        Display.getDisplay(this).setCurrent(this.form);
    }

    public void showOptionsMenu() {
        System.gc();
        // A MULTIPLE list whose check marks start from the options array; state 3 reads them back
        // when back is pressed.
        this.menu = new List(this.strings[18], List.MULTIPLE);
        this.menu.append(this.strings[19], null);
        this.menu.append(this.strings[20], null);
        this.menu.append(this.strings[21], null);
        this.menu.append(this.strings[0], null);
        this.menu.setSelectedFlags(this.options);
        this.menu.addCommand(this.backCommand);
        this.menu.setCommandListener(this);
        this.state = 3;
        Display.getDisplay(this).setCurrent(this.menu);
    }

    public void showHelp() {
        System.gc();
        this.form = new Form(this.strings[13]);
        this.form.append(this.strings[14]);
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
        this.state = 4;
        Display.getDisplay(this).setCurrent(this.form);
    }

    public void showAbout() {
        System.gc();
        this.form = new Form(this.strings[10]);
        this.form.append(this.strings[15]);
        this.form.addCommand(this.backCommand);
        this.form.setCommandListener(this);
        this.state = 4;
        Display.getDisplay(this).setCurrent(this.form);
    }

    public static void exit() {
        // Goes through destroyApp so the settings are saved before the MIDlet ends, then drops the
        // static instance.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    // Resource "hlp": one count byte followed by that many UTF strings.
    private void loadStrings() {
        try {
            // The name has no leading slash. Each string carries a two-byte length prefix, as
            // DataInputStream.readUTF reads it, and a failure part way leaves later entries null.
            DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("hlp"));
            byte[] countBuffer = new byte[1];
            input.read(countBuffer);
            byte count = countBuffer[0];
            this.strings = new String[count];

            for(int index =0; index < count; ++index) {
                this.strings[index] = DataInputStream.readUTF(input);
            }

            input.close();
        } catch (Exception e) {
            ;
        }

    }

    public void showMainMenu() {
        // Setting mainMenu sends the options, help and about screens back here; item order fixes
        // the indices handled in state 1.
        this.mainMenu = true;
        System.gc();
        this.menu = new List(this.strings[5], List.IMPLICIT);
        this.menu.append(this.strings[6], null);
        this.menu.append(this.strings[7], null);
        this.menu.append(this.strings[8], null);
        this.menu.append(this.strings[9], null);
        this.menu.append(this.strings[10], null);
        this.menu.append(this.strings[11], null);
        this.menu.setCommandListener(this);
        this.state = 1;
        Display.getDisplay(this).setCurrent(this.menu);
    }

    public void showPauseMenu() {
      // Clearing mainMenu sends the options and help screens back to this menu; its five items map
      // to state 5 cases 0 to 4.
      this.mainMenu = false;
      System.gc();
      this.menu = new List(this.strings[5], List.IMPLICIT);
      this.menu.append(this.strings[12], null);
      this.menu.append(this.strings[22], null);
      this.menu.append(this.strings[8], null);
      this.menu.append(this.strings[9], null);
      this.menu.append(this.strings[11], null);
      this.menu.setCommandListener(this);
      this.state = 5;
      Display.getDisplay(this).setCurrent(this.menu);
    }
}
