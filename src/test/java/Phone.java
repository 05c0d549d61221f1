import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** The MIDlet in MicroEmulator's Headless host, started once for the test run, and what a player does with it. */
final class Phone {
    static Tunnel tunnel;
    /**
     * StringBuffer because the game's threads print while the test thread reads and clears it.
     */
    private static final StringBuffer printed = new StringBuffer();

    /**
     * The host starts once per JVM; later calls return the same MIDlet.
     */
    static Tunnel start() {
        if (tunnel == null) {
            final PrintStream out = System.out;
            // Output still goes to the console and is copied here. Each byte is taken as one char,
            // so only ASCII text matches reliably.
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b) {
                    printed.append((char) b);
                    out.write(b);
                }
            }, true));
            // The tests read the MIDlet classes' statics directly, which needs them loaded by the
            // system class loader. The memory record store lasts only as long as the JVM.
            Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "Tunnel" });
            tunnel = (Tunnel) MIDletBridge.getCurrentMIDlet();
        }
        return tunnel;
    }

    /** Starts the MIDlet anew, as the host does after Exit; the record store stays. */
    static Tunnel restart() {
        start();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        tunnel = (Tunnel) MIDletBridge.getCurrentMIDlet();
        return tunnel;
    }

    /** What the stand-ins of the sound player, vibrator and lights printed since the last call. */
    static String printed() {
        String text = printed.toString();
        printed.setLength(0);
        return text;
    }

    static Displayable current() {
        return Display.getDisplay(tunnel).getCurrent();
    }

    static boolean atMenu(String firstEntry) {
        Displayable screen = current();
        return screen instanceof List && ((List) screen).size() > 0 && ((List) screen).getString(0).equals(firstEntry);
    }

    static boolean atMainMenu() {
        return atMenu("New game");
    }

    /** Back to the main menu from wherever a test left the MIDlet. */
    static void toMainMenu() throws Exception {
        // After Exit the host no longer runs this MIDlet, so it is started anew.
        if (start() != MIDletBridge.getCurrentMIDlet()) {
            restart();
        }
        if (GameCanvas.titleShowing) {
            press(53); // a briefing that a failed test left
        }
        // A game canvas that isn't in a game is between screens, so the wait goes on.
        waitFor("a screen", 10000, () -> current() != null && !GameCanvas.titleShowing
                && !(current() == tunnel.game && !tunnel.game.inGame));
        if (current() == tunnel.game) {
            pause();
        }
        if (!(current() instanceof List)) {
            back();
        }
        if (atMenu("Continue")) {
            choose("Exit");
        }
        waitFor("the main menu", 5000, Phone::atMainMenu);
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is always tested once before the deadline counts.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; showing " + current());
            }
            sleep(10);
        }
    }

    /** Waits for a briefing to show, its messages read. */
    static void briefing(String what, long millis) {
        waitFor(what, millis, () -> GameCanvas.titleShowing && GameCanvas.messages != null);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The entry of the shown menu with this label, chosen as the phone's select key does. */
    static void choose(String label) {
        // Waits until no thread is inside GameCanvas.run, so the game loop has stopped before the
        // command acts. The class is matched by name, so a copy from another loader counts too.
        waitFor("the game's thread to end", 3000, () -> {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement call : stack) {
                    if (call.getClassName().equals("GameCanvas") && call.getMethodName().equals("run")) {
                        return false;
                    }
                }
            }
            return true;
        });
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                // Called directly, as an implicit List calls SELECT_COMMAND for its select key.
                tunnel.commandAction(List.SELECT_COMMAND, list);
                leave(list);
                return;
            }
        }
        throw new AssertionError("no entry " + label + " in " + list.getTitle());
    }

    /** The shown screen's own command (Back), as its soft key gives it. */
    static void back() throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Displayable screen = current();
        // Takes the screen's first command, so each such screen must have Back added first.
        tunnel.commandAction((Command) ((Vector) commands.invoke(screen)).elementAt(0), screen);
        leave(screen);
    }

    /** Waits for the display to show the screen that a command put up. */
    private static void leave(Displayable screen) {
        Tunnel midlet = tunnel;
        // Also ends when the MIDlet itself stops, as after Exit.
        waitFor("the next screen", 3000, () -> MIDletBridge.getCurrentMIDlet() != midlet || current() != screen);
    }

    /** A key pressed, or released, on the phone: the host hands it to the screen shown at that moment. */
    static void key(int key, boolean down) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(tunnel).getDisplayAccess();
        if (down) {
            display.keyPressed(key);
        } else {
            display.keyReleased(key);
        }
        // Gives the host time to pass the key on before the next step.
        sleep(20);
    }

    static void press(int key) {
        key(key, true);
        sleep(130);
        key(key, false);
    }

    /** The left soft key, held until the pause menu shows, and let go there. */
    static void pause() {
        key(-6, true);
        waitFor("the pause menu", 3000, () -> atMenu("Continue"));
        key(-6, false);
    }

    /** New game, its briefing left with 5: level 1 running. */
    static GameCanvas newGame() {
        choose("New game");
        briefing("the briefing", 5000);
        press(53);
        // A frameCounter past 1 shows the game loop has run.
        waitFor("the level's first frames", 5000, () -> tunnel.game.inGame && current() == tunnel.game
                && (Integer) field(tunnel.game, "frameCounter") > 1);
        return tunnel.game;
    }

    /** A field the game keeps to itself. */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Actor player() {
        return (Actor) field(tunnel.game, "player");
    }

    /** The first live sprite of this type (1 dust .. 8 health refill, 9 the player's shot), or null. */
    static Actor sprite(int type) {
        Actor[] sprites = (Actor[]) field(tunnel.game, "sprites");
        // Scans only the first 50 slots; before any level is loaded the array is null and nothing
        // is found.
        for (int i = 0; sprites != null && i < 50; i++) {
            Actor sprite = sprites[i];
            if (sprite != null && sprite.type == type) {
                return sprite;
            }
        }
        return null;
    }

    static int count(int type) {
        int count = 0;
        Actor[] sprites = (Actor[]) field(tunnel.game, "sprites");
        for (int i = 0; sprites != null && i < 50; i++) {
            if (sprites[i] != null && sprites[i].type == type) {
                count++;
            }
        }
        return count;
    }
}
