/*
 * Plays the Tunnel MIDlet inside MicroEmulator through the Phone helpers, the way a player would,
 * and checks what each job leaves behind on screen, in the game's fields, in the printed output
 * and in the record store. All tests share one running MIDlet. The setup first brings it back to
 * the main menu and empties the printed buffer. The teardown resets the static option flags that
 * several tests change. To force events such as a lost life or a finished level, tests write the
 * game's public fields directly, and they read its private ones through Phone.field.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Each job of the game, with the MIDlet in MicroEmulator as a player drives it. */
public class GameJobsTest {
    /**
     * The MIDlet found by the setup; tests that restart it use the new instance that restart
     * returns.
     */
    private Tunnel tunnel;

    @Before
    public void atMainMenu() throws Exception {
        Phone.toMainMenu();
        this.tunnel = Phone.tunnel;
        // Empties the printed buffer, so the option and sound checks see only what their own steps
        // print.
        Phone.printed();
    }

    @After
    public void defaultOptions() {
        // Tunnel.options is static and outlives each test. Tests switch the fourth flag off to
        // stop shots that come without the fire key (as turning it back on in the firing test
        // shows), so every flag goes back to true here.
        Tunnel.options = new boolean[] { true, true, true, true };
    }

    /** Every pixel of the tunnel now shown is one of the level's eight colours. */
    private void assertTunnelIn(int level) {
        // Reads the 72 by 72 frame now in the tunnel's sprite sheet and checks each pixel against
        // the level's slice of tunnelColors, indices (level - 1) * 8 to (level - 1) * 8 + 7; for
        // level 2 that is 8 to 15.
        Object scroller = Phone.field(this.tunnel.game, "scroller");
        Image image = ((SpriteSheet) scroller).image;
        int[] pixels = new int[72 * 72];
        image.getRGB(pixels, 0, 72, 0, 0, 72, 72);
        String colours = "";
        for (int i = 0; i < 8; i++) {
            // Each colour is written in hex with a space after it, and the check below looks for
            // the pixel's hex plus that space.
            colours += Integer.toHexString(this.tunnel.game.tunnelColors[(level - 1) * 8 + i]) + " ";
        }
        for (int pixel : pixels) {
            // Alpha is masked off, so only the red, green and blue of each pixel are compared.
            assertTrue(Integer.toHexString(pixel & 0xffffff) + " in " + colours,
                    colours.contains(Integer.toHexString(pixel & 0xffffff) + " "));
        }
    }

    @Test
    public void startShowsTheSplashThenTheTitleThenTheMainMenu() {
        Tunnel tunnel = Phone.restart();
        // The splash is taken to be the first image the game canvas shows; the title is any later
        // image that is a different object.
        Phone.waitFor("the splash", 3000, () -> Phone.current() == tunnel.game && tunnel.game.screenImage != null);
        Image splash = tunnel.game.screenImage;
        Phone.waitFor("the title", 5000, () -> tunnel.game.screenImage != null && tunnel.game.screenImage != splash);
        Phone.waitFor("the main menu", 5000, Phone::atMainMenu);
        List menu = (List) Phone.current();
        assertEquals("Tunnel", menu.getTitle());
        // The labels and their order must match exactly, which also fixes the menu at six entries.
        String[] entries = new String[menu.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = menu.getString(i);
        }
        assertArrayEquals(new String[] { "New game", "Result", "Options", "Help", "About", "Exit" }, entries);
    }

    @Test
    public void newGameBriefsLevelOneThenPlaysItsWavesInItsColours() {
        Phone.choose("New game");
        Phone.briefing("the briefing", 5000);
        assertEquals(1, GameCanvas.level);
        assertEquals("6Level 1", GameCanvas.messages[0]);
        int shown = GameCanvas.messageIndex;
        // Waits until the briefing has moved past its first message, so that the 5 key is pressed
        // while the messages are scrolling.
        Phone.waitFor("the next message", 3000, () -> GameCanvas.messageIndex > shown);
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor("level 1", 5000, () -> this.tunnel.game.inGame);
        // Sprite type 1 is the dust, as Phone.sprite lists the types.
        Phone.waitFor("the first wave of lev.all, a dust", 3000, () -> Phone.count(1) > 0);
        // waveCounter is private, so it is read by reflection; reaching 5 shows the level keeps
        // running past its first waves.
        Phone.waitFor("the game to play on past \"Level 1\"", 5000,
                () -> (Integer) Phone.field(this.tunnel.game, "waveCounter") >= 5);
        assertTunnelIn(1);
    }

    /** Holds a key for a while; returns how far the ship moved, as {dx, dy} on the screen. */
    private int[] fly(int key) {
        // Measures while the key is still held, so only the motion caused by that key counts; the
        // 600 ms after release spaces out the keys that follow.
        Actor ship = Phone.player();
        int x = ship.screenX;
        int y = ship.screenY;
        Phone.key(key, true);
        Phone.sleep(400);
        int[] moved = { ship.screenX - x, ship.screenY - y };
        Phone.key(key, false);
        Phone.sleep(600);
        return moved;
    }

    @Test
    public void theKeysFlyTheShipAndTurnItsFrame() {
        Phone.newGame();
        // each key, and the direction it flies: {key, across, down}
        int[][] keys = { { Canvas.KEY_NUM2, 0, -1 }, { Canvas.KEY_NUM8, 0, 1 }, { -1, 0, -1 }, { -2, 0, 1 },
                { Canvas.KEY_NUM4, -1, 0 }, { Canvas.KEY_NUM6, 1, 0 }, { -3, -1, 0 }, { -4, 1, 0 } };
        // Only the sign of each move is compared. The negative codes must fly the same ways as 2,
        // 8, 4 and 6, in that order.
        for (int[] key : keys) {
            int[] moved = fly(key[0]);
            String which = "key " + key[0] + " moved " + moved[0] + "," + moved[1];
            assertEquals(which, key[1], Integer.signum(moved[0]));
            assertEquals(which, key[2], Integer.signum(moved[1]));
        }
        // Holding 4 for 1.5 s must leave the ship unmirrored on a frame other than 0; holding 6
        // afterwards must mirror the frame.
        Actor ship = Phone.player();
        Phone.key(Canvas.KEY_NUM4, true);
        Phone.sleep(1500);
        boolean leftFlipped = ship.flipped;
        int leftFrame = ship.frameOffset;
        Phone.key(Canvas.KEY_NUM6, true);
        Phone.sleep(1500);
        Phone.key(Canvas.KEY_NUM6, false);
        assertFalse(leftFlipped);
        assertTrue("the frame mirrors on the right", ship.flipped);
        assertNotEquals(0, leftFrame);
    }

    @Test
    public void fiveFiresAndAHitEnemyDiesAfterItsHitsForItsPoints() {
        // With the fourth option off, no shot appears without the key, so every shot counted here
        // comes from a press of 5.
        Tunnel.options[3] = false;
        GameCanvas game = Phone.newGame();
        // A high score of zero means the first points scored become the new best, which the check
        // after the kill relies on.
        this.tunnel.highScore = 0;
        Phone.waitFor("the first dust", 3000, () -> Phone.count(1) > 0);
        Actor dust = Phone.sprite(1);
        Phone.sleep(500);
        assertEquals("no shot without a key", 0, Phone.count(9));
        Phone.key(Canvas.KEY_NUM5, true);
        Phone.waitFor("a shot", 1000, () -> Phone.count(9) == 1);
        Phone.key(Canvas.KEY_NUM5, false);
        // The dust survives its first hit: hitTimer starts, while dying and the score stay at 0.
        Phone.waitFor("the first of its two hits", 3000, () -> dust.hitTimer > 0);
        assertEquals(0, dust.dying);
        assertEquals(0, game.score);
        // The first shot has to be gone before 5 is pressed again, so the second hit comes from a
        // new shot.
        Phone.waitFor("the shot to go", 3000, () -> Phone.count(9) == 0);
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor("the second hit", 3000, () -> dust.dying > 0);
        // Two hits at 5 points each make 10.
        Phone.waitFor("its points, 5 for each of its hits", 1000, () -> game.score >= 10);
        assertEquals(game.score, this.tunnel.highScore);
        // Turning the option back on must bring shots without any key.
        Tunnel.options[3] = true;
        Phone.waitFor("auto fire", 1000, () -> Phone.count(9) > 0);
    }

    @Test
    public void bonusesGiveTheDoubleCannonTheLaserAndHealth() {
        GameCanvas game = Phone.newGame();
        // A weaponType of 2 is the double cannon, which fires two shots at once; 1 is the laser.
        // The long waits leave time for the bonus waves to arrive.
        Phone.waitFor("the double cannon", 20000, () -> game.weaponType == 2);
        Phone.waitFor("a double shot", 2000, () -> Phone.count(9) >= 2);
        Phone.waitFor("the laser", 10000, () -> game.weaponType == 1);
        // 10 is set as a value the lock must replace, so a targetIndex below 10 shows a new lock.
        game.targetIndex = 10;
        Phone.waitFor("a lock on the enemy under the sight", 10000, () -> game.targetIndex < 10);
        // Lowering the health to 40 lets the refill bonus be seen as the jump back to 100.
        game.playerHealth = 40;
        Phone.waitFor("the health refill", 10000, () -> game.playerHealth == 100);
    }

    @Test
    public void hitsTakeHealthAndTheLastLifeEndsTheGame() {
        Tunnel.options[3] = false;
        GameCanvas game = Phone.newGame();
        int health = 100;
        boolean collision = false;
        boolean shotOrMine = false;
        // Polls the health every 5 ms for up to 30 s and compares each reading with the one
        // before. For example, a drop from 100 to 75 marks a collision and a drop from 75 to 65
        // marks a shot or mine. Two hits between two readings give a drop that matches neither,
        // and it is ignored.
        long end = System.currentTimeMillis() + 30000;
        while (!(collision && shotOrMine) && System.currentTimeMillis() < end) {
            int now = game.playerHealth;
            collision |= health - now == 25;
            shotOrMine |= health - now == 10;
            // Below 50 the health is put back to 100, so no life is lost while the loop watches.
            if (now < 50) {
                game.playerHealth = now = 100;
            }
            health = now;
            Phone.sleep(5);
        }
        assertTrue("a collision takes 25", collision);
        assertTrue("a mine or an enemy shot takes 10", shotOrMine);
        int lives = game.lives;
        // With health at 1, the next hit costs a life.
        game.playerHealth = 1;
        Phone.waitFor("a life lost", 20000, () -> game.lives == lives - 1);
        assertTrue("the next life starts with full health, less a hit at most", game.playerHealth >= 75);
        // Leaving one life makes the next lost life the last, which must bring the game-over
        // screen and then the main menu.
        game.lives = 1;
        game.playerHealth = 1;
        Phone.waitFor("the game-over screen", 30000, () -> game.showingEndScreen && game.screenImage != null);
        assertTrue(game.lives <= 0);
        Phone.waitFor("the main menu", 8000, Phone::atMainMenu);
    }

    @Test
    public void aCompleteLevelLeadsToTheNextAndTheFifthToTheEnding() {
        GameCanvas game = Phone.newGame();
        // Setting levelComplete ends the level without playing it.
        game.levelComplete = true;
        Phone.briefing("the briefing of level 2", 8000);
        assertEquals(2, GameCanvas.level);
        assertEquals("6Level 2", GameCanvas.messages[0]);
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor("level 2", 5000, () -> game.inGame);
        Phone.sleep(500);
        assertTunnelIn(2);
        // With level at 5, finishing it must lead to the ending; its briefing then counts as level
        // 6.
        GameCanvas.level = 5;
        game.levelComplete = true;
        Phone.waitFor("the ending screen", 8000, () -> game.showingEndScreen);
        Phone.briefing("the ending's messages", 8000);
        assertEquals(6, GameCanvas.level);
        assertEquals("6Well done!", GameCanvas.messages[0]);
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor("the main menu", 5000, Phone::atMainMenu);
    }

    @Test
    public void theLeftSoftKeyPausesAndThePauseMenuContinuesRestartsOrLeaves() throws Exception {
        // Auto fire is switched off so the game's state changes only through the steps below.
        Tunnel.options[3] = false;
        GameCanvas game = Phone.newGame();
        // The score of 120 and the three lives must come through Continue unchanged.
        game.score = 120;
        Phone.pause();
        Phone.choose("Continue");
        Phone.sleep(500);
        assertTrue("the game resumed", Phone.current() == game && game.inGame);
        // frameCounter must keep rising, which shows the game loop runs again after Continue.
        int frame = (Integer) Phone.field(game, "frameCounter");
        Phone.sleep(500);
        assertTrue("its frames go on", (Integer) Phone.field(game, "frameCounter") > frame);
        assertEquals(120, game.score);
        assertEquals(3, game.lives);
        MIDletAccess host = MIDletBridge.getMIDletAccess(this.tunnel);
        // Pausing and resuming from the host's side must keep the same canvas on screen and the
        // game running.
        host.pauseApp();
        host.startApp();
        Phone.sleep(500);
        assertTrue("the phone's own pause and resume keep the game", this.tunnel.game == game && Phone.current() == game && game.inGame);
        Phone.pause();
        Phone.choose("Restart");
        // Restart goes back to level 1's briefing with a score of 0.
        Phone.briefing("the briefing of level 1", 5000);
        assertEquals(1, GameCanvas.level);
        assertEquals(0, game.score);
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor("level 1", 5000, () -> game.inGame);
        Phone.pause();
        Phone.choose("Exit");
        Phone.waitFor("the main menu", 3000, Phone::atMainMenu);
    }

    @Test
    public void resultShowsTheBestScore() throws Exception {
        this.tunnel.highScore = 4321;
        Phone.choose("Result");
        Form result = (Form) Phone.current();
        assertEquals("Result", result.getTitle());
        // The best score has to appear in the text of the form's first item.
        assertTrue(((StringItem) result.get(0)).getText().contains("4321"));
        Phone.back();
        assertTrue(Phone.atMainMenu());
    }

    @Test
    public void optionsAreKeptAndSilenceStillOrLightTheDevice() throws Exception {
        // The sound player is taken from the canvas so its play and vibrate can be called directly
        // after each change of options.
        Object sounds = Phone.field(this.tunnel.game, "soundPlayer");
        Phone.choose("Options");
        List options = (List) Phone.current();
        // With only the fourth flag set, leaving the list must store the flags, stop the sound and
        // set the lights to 0, and play and vibrate must then print nothing.
        options.setSelectedFlags(new boolean[] { false, false, false, true });
        Phone.back();
        assertArrayEquals(new boolean[] { false, false, false, true }, Tunnel.options);
        String printed = Phone.printed();
        assertTrue(printed.contains("Sound: stop"));
        assertTrue(printed.contains("lights 0 at 0"));
        ((SoundPlayer) sounds).play(1, 128, false);
        ((SoundPlayer) sounds).vibrate(50, 300L);
        printed = Phone.printed();
        assertFalse(printed.contains("Sound: play"));
        assertFalse(printed.contains("vibra"));
        Phone.choose("Options");
        ((List) Phone.current()).setSelectedFlags(new boolean[] { true, true, true, false });
        Phone.back();
        assertArrayEquals(new boolean[] { true, true, true, false }, Tunnel.options);
        assertTrue(Phone.printed().contains("lights 0 at 100"));
        ((SoundPlayer) sounds).play(1, 128, false);
        ((SoundPlayer) sounds).vibrate(50, 300L);
        printed = Phone.printed();
        assertTrue(printed.contains("Sound: play"));
        assertTrue(printed.contains("vibra 50 for 300"));
    }

    @Test
    public void helpAndAboutShowTheirTextsAndGoBackWhereTheyCameFrom() throws Exception {
        Phone.choose("Help");
        assertTrue(((StringItem) ((Form) Phone.current()).get(0)).getText().contains("5: fire"));
        Phone.back();
        assertTrue(Phone.atMainMenu());
        Phone.choose("About");
        assertTrue(((StringItem) ((Form) Phone.current()).get(0)).getText().startsWith("Tunnel"));
        Phone.back();
        assertTrue(Phone.atMainMenu());
        Phone.newGame();
        Phone.pause();
        Phone.choose("Help");
        // Help opened from the pause menu must go back to the pause menu, which is recognised by
        // its first entry, Continue.
        assertEquals("Help", Phone.current().getTitle());
        Phone.back();
        assertTrue(Phone.atMenu("Continue"));
        Phone.choose("Exit");
    }

    @Test
    public void exitSavesTheOptionsAndBestScoreForTheNextStart() throws Exception {
        // These values differ from the defaults, so reading them back after the restart proves
        // they came from the store.
        Tunnel.options = new boolean[] { true, false, true, false };
        this.tunnel.highScore = 777;
        Phone.choose("Exit");
        Phone.waitFor("the MIDlet to end", 3000, () -> MIDletBridge.getCurrentMIDlet() != this.tunnel);
        RecordStore store = RecordStore.openRecordStore("TH7210", false);
        // The record holds the four flags as 1 or 0, followed by the score's low byte and high
        // byte: 777 is 0x309, which gives 9 and then 3.
        assertArrayEquals(new byte[] { 1, 0, 1, 0, (byte) 777, 777 >> 8 }, store.getRecord(1));
        store.closeRecordStore();
        // The flags are reset before the restart, so the values checked afterwards must have been
        // read from the store.
        Tunnel.options = new boolean[] { true, true, true, true };
        Tunnel tunnel = Phone.restart();
        assertArrayEquals(new boolean[] { true, false, true, false }, Tunnel.options);
        assertEquals(777, tunnel.highScore);
        Phone.waitFor("the main menu", 8000, Phone::atMainMenu);
    }
}
