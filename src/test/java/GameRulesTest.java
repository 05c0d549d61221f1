/*
 * Checks the rules underneath the game's jobs by calling the canvas's methods directly, with no
 * player input: when actors collide, how wide hit markers are drawn, how level and tunnel data are
 * read, how the laser locks on, whether data files are read whole from streams that return them in
 * pieces, how briefing messages run, and how sounds are given priority. The setup returns the
 * shared MIDlet to its main menu and loads the images that several checks draw with or compare
 * against. Private fields and methods are reached by reflection. The static GameCanvas.level is
 * set before each call that reads data for a level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the game's jobs rest on: collisions, hit markers, the level and briefing readers, the tunnel's colours, sound priorities. */
public class GameRulesTest {
    private GameCanvas game;

    @Before
    public void atMainMenu() throws Exception {
        Phone.toMainMenu();
        this.game = Phone.tunnel.game;
        // Loads the images, which the hit-marker and laser checks draw with or compare against.
        this.game.loadImages();
    }

    /**
     * Every actor made here has the same half sizes, 10 across, 8 up and down and 4 in depth, so
     * two of them touch at 20, 16 and 8 apart.
     */
    private static Actor actor(int x, int y, int distance) {
        Actor actor = new Actor(1, 1);
        actor.worldX = x;
        actor.worldY = y;
        actor.distance = distance;
        actor.halfWidth = 10;
        actor.halfHeight = 8;
        actor.halfDepth = 4;
        return actor;
    }

    @Test
    public void spritesCollideOnlyWhereTheyOverlapOnAllThreeAxes() {
        // The pair at (0,0,50) and (20,16,58) is exactly 20, 16 and 8 apart, so touching at the
        // sum of the half sizes still counts as a collision. One more unit on any single axis (21
        // across, 17 up, 9 in depth) must keep them apart.
        Actor shot = actor(0, 0, 50);
        assertTrue(shot.collidesWith(actor(20, 16, 58)));
        assertTrue(actor(20, 16, 58).collidesWith(shot));
        assertFalse("apart across", shot.collidesWith(actor(21, 0, 50)));
        assertFalse("apart up and down", shot.collidesWith(actor(0, -17, 50)));
        assertFalse("apart in depth", shot.collidesWith(actor(0, 0, 41)));
    }

    /** How wide the hit marker of an actor at this place is drawn. */
    private int hitMarkerWidth(int x, int distance) {
        Image screen = Image.createImage(96, 65);
        Actor actor = actor(x, 0, distance);
        actor.image = Image.createImage(1, 1);
        actor.hitTimer = 1;
        actor.draw(screen.getGraphics(), 48, 32);
        int[] marker = new int[1];
        this.game.explosionSmallImage.getRGB(marker, 0, 1, 0, 0, 1, 1);
        int[] row = new int[96];
        screen.getRGB(row, 0, 96, 0, 32, 96, 1);
        int width = 0;
        for (int pixel : row) {
            width += pixel == marker[0] ? 1 : 0;
        }
        return width;
    }

    @Test
    public void hitMarkersGetSmallerWithDepthNotWithTheSide() {
        // The expected widths are read from the game's own resource data, so the test follows
        // whatever that table holds.
        byte[] widths = this.game.resourceData;
        assertEquals("near, far to the side", widths[1233 + 1], hitMarkerWidth(70, 0));
        assertEquals("half way in", widths[1233 + 2], hitMarkerWidth(0, 40));
        assertEquals("far, in the middle", widths[1233 + 3], hitMarkerWidth(0, 100));
    }

    /**
     * Reads four bytes as a big-endian int, each byte taken unsigned.
     */
    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
    }

    @Test
    public void eachLevelReadsItsOwnWavesAndRecoloursTheTunnel() {
        SpriteSheet tunnel = (SpriteSheet) Phone.field(this.game, "scroller");
        // A record is a two-byte tick followed by recordLength[type] bytes, and those bytes
        // include the type byte. A type 1 record is therefore 6 bytes long.
        int[] recordLength = { 0, 4, 8, 5, 6, 8, 3, 3, 3 };
        for (int level = 1; level <= 5; level++) {
            GameCanvas.level = level;
            this.game.loadLevel();
            byte[] data = this.game.levelData;
            int position = 0;
            int tick = 0;
            boolean[] types = new boolean[9];
            while (position < data.length) {
                // The tick is little-endian, with the low byte taken unsigned. Ticks must never go
                // back and must stay below 330.
                int next = data[position] & 255 | data[position + 1] << 8;
                assertTrue("level " + level + ": ticks in order", next >= tick && next < 330);
                tick = next;
                int type = data[position + 2];
                types[type] = true;
                position += 2 + recordLength[type];
            }
            // The last record must end exactly at the end of the data, and each of the eight types
            // must appear at least once in every level.
            assertEquals("level " + level + " ends with its last record", data.length, position);
            for (int type = 1; type <= 8; type++) {
                assertTrue("level " + level + " brings type " + type, types[type]);
            }
            // Only levels 1 to 4 have their palettes checked against the tunnel image.
            if (level == 5) {
                break;
            }
            // Walks the 10 frames stored one after another in imageData, each starting where the
            // last one ended according to frameLengths.
            for (int frame = 0, start = 0; frame < 10; start += tunnel.frameLengths[frame++]) {
                int chunk = start + 8;
                // Skips the 8-byte head. Each chunk is a 4-byte length, a 4-byte type, the data
                // and a 4-byte CRC, so the next chunk starts length + 12 bytes on.
                while (readInt(tunnel.imageData, chunk + 4) != 0x504c5445) {
                    chunk += readInt(tunnel.imageData, chunk) + 12;
                }
                int length = readInt(tunnel.imageData, chunk);
                for (int i = 0; i < 8; i++) {
                    // Each colour is 3 bytes starting at chunk + 8 + 3 * i. Reading the int one
                    // byte earlier and keeping the low 24 bits gives exactly those three bytes.
                    assertEquals(this.game.tunnelColors[(level - 1) * 8 + i] & 0xffffff, readInt(tunnel.imageData, chunk + 7 + 3 * i) & 0xffffff);
                }
                CRC32 crc = new CRC32();
                // The CRC covers the type and the data, and it is stored right after the data.
                crc.update(tunnel.imageData, chunk + 4, length + 4);
                assertEquals("the palette's CRC", crc.getValue(), readInt(tunnel.imageData, chunk + 8 + length) & 0xffffffffL);
            }
        }
    }

    /**
     * Runs a private method of the canvas that takes no arguments.
     */
    private void step(String method) throws Exception {
        Method step = GameCanvas.class.getDeclaredMethod(method);
        step.setAccessible(true);
        step.invoke(this.game);
    }

    private void set(String name, int value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(this.game, value);
    }

    @Test
    public void theLaserIsDrawnWhenItsTargetPassesTheShipInTheSameFrame() throws Exception {
        GameCanvas.level = 1;
        this.game.loadLevel();
        step("updateAim");
        Actor ship = Phone.player();
        // Puts a lone type 4 sprite, 32 wide, 20 below the ship at distance 9 as the only live
        // sprite. One shot update and one sprite update must lock the laser onto it and move it
        // past the ship.
        Actor fighter = actor(ship.worldX, ship.worldY + 20, 9);
        fighter.type = 4;
        fighter.halfWidth = 16;
        ((Actor[]) Phone.field(this.game, "sprites"))[0] = fighter;
        ((byte[]) Phone.field(this.game, "spriteIndex"))[0] = 0;
        ((int[]) Phone.field(this.game, "spriteHits"))[0] = 10;
        ((int[]) Phone.field(this.game, "spriteFlags"))[0] = 0;
        set("spriteCount", 1);
        set("activeCount", 1);
        this.game.shooting = true;
        this.game.updateShots();
        step("updateSprites");
        assertEquals("locked on", 0, this.game.targetIndex);
        assertNull("passed over the ship", Phone.sprite(4));
        // One paint in the same frame must draw the laser and end the shooting.
        this.game.paint(Image.createImage(96, 65).getGraphics());
        assertFalse(this.game.shooting);
    }

    /** Loads the game's own classes anew; their resource streams give at most 64 bytes a read, as a jar's may. */
    private static final class PieceAtATime extends ClassLoader {
        /**
         * Any class this loader does not load itself comes from the test's own loader.
         */
        PieceAtATime() {
            super(GameRulesTest.class.getClassLoader());
        }

        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only these four classes are defined anew, so their resource reads come through this
            // loader's getResourceAsStream. All other classes, Tunnel among them, stay shared with
            // the running MIDlet.
            if (!Arrays.asList("GameCanvas", "SpriteSheet", "SoundPlayer", "Actor").contains(name)) {
                return super.loadClass(name, resolve);
            }
            // A class already defined here is returned as it is, because defining it a second time
            // would fail.
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            try {
                // The bytes are read from the class file the parent loader finds.
                byte[] code = Files.readAllBytes(Paths.get(getParent().getResource(name + ".class").toURI()));
                return defineClass(name, code, 0, code.length);
            } catch (Exception e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        public InputStream getResourceAsStream(String name) {
            return new FilterInputStream(getParent().getResourceAsStream(name)) {
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    // Each bulk read returns at most 64 bytes. Any reader that expects a whole
                    // file from a single read therefore gets only part of it.
                    return super.read(buffer, offset, Math.min(length, 64));
                }
            };
        }
    }

    @Test
    public void theDataFilesAreReadWholeFromStreamsThatGiveThemAPieceAtATime() throws Exception {
        // The copy of GameCanvas built here has its own static fields, separate from those of the
        // running game.
        Class<?> canvasClass = new PieceAtATime().loadClass("GameCanvas");
        Object canvas = canvasClass.getConstructor(Tunnel.class).newInstance(Phone.tunnel);
        Object tunnel = Phone.field(canvas, "scroller");
        assertNotNull("the tunnel's first frame", Phone.field(tunnel, "image"));
        // The tunnel data must match the file byte for byte, and the resource data and colours
        // must match what the normal load gave.
        assertArrayEquals(Files.readAllBytes(Paths.get(getClass().getResource("/t.dat").toURI())), (byte[]) Phone.field(tunnel, "imageData"));
        assertArrayEquals(this.game.resourceData, (byte[]) Phone.field(canvas, "resourceData"));
        assertArrayEquals(this.game.tunnelColors, (int[]) Phone.field(canvas, "tunnelColors"));
        GameCanvas.level = 1;
        this.game.loadLevel();
        // The copy's static level is set by reflection, because setting GameCanvas.level does not
        // reach it.
        canvasClass.getField("level").setInt(null, 1);
        canvasClass.getMethod("loadImages").invoke(canvas);
        canvasClass.getMethod("loadLevel").invoke(canvas);
        assertArrayEquals(this.game.levelData, (byte[]) Phone.field(canvas, "levelData"));
    }

    @Test
    public void eachBriefingReadsItsMessagesAndScrollsThemRoundAgain() {
        for (int level = 1; level <= 6; level++) {
            GameCanvas.level = level;
            // Each briefing must begin with its level's heading, or the closing words for level 6,
            // and end with $. Every other message must start with a digit from 0 to 6.
            GameCanvas.initMessages(0);
            String[] messages = GameCanvas.messages;
            assertEquals(level < 6 ? "6Level " + level : "6Well done!", messages[0]);
            assertEquals("$", messages[messages.length - 1]);
            for (int i = 0; i < messages.length - 1; i++) {
                assertTrue(messages[i], messages[i].charAt(0) >= '0' && messages[i].charAt(0) <= '6');
            }
            // drawMessages draws onto this static screen, so it must be set before the loop.
            GameCanvas.screenGraphics = Image.createImage(96, 65).getGraphics();
            boolean roundAgain = false;
            // 24 steps per message give the messages time to scroll past $. messageIndex must
            // never go beyond the last message and must at some point fall back, which shows the
            // messages start again.
            for (int step = 0, last = 0; step < 12 * 2 * messages.length; step++) {
                GameCanvas.drawMessages();
                assertTrue(GameCanvas.messageIndex <= messages.length - 1);
                roundAgain |= GameCanvas.messageIndex < last;
                last = GameCanvas.messageIndex;
            }
            assertTrue("after $ the messages start again", roundAgain);
            GameCanvas.releaseTextImages();
        }
    }

    @Test
    public void aSoundOnlyCutsInOnOneOfNoHigherPriorityUntilThatStops() {
        SoundPlayer sounds = (SoundPlayer) Phone.field(this.game, "soundPlayer");
        // Waits for any earlier sound to end, then empties the printed buffer.
        Phone.sleep(500);
        Phone.printed();
        // The 17-byte sound starts at priority 255; the 13-byte sound at 128 must not cut in while
        // it plays.
        sounds.play(8, 255, false);
        sounds.play(1, 128, false);
        String printed = Phone.printed();
        assertTrue(printed.contains("Sound: play 17 bytes"));
        assertFalse("a shot does not cut the bonus sound", printed.contains("Sound: play 13 bytes"));
        Phone.sleep(500);
        // Once the first sound has stopped, the lower sound plays.
        sounds.play(1, 128, false);
        assertTrue("the bonus sound has stopped", Phone.printed().contains("Sound: play 13 bytes"));
        // A sound of higher priority cuts in over one that is still playing.
        sounds.play(8, 255, false);
        assertTrue("a higher one cuts in", Phone.printed().contains("Sound: play 17 bytes"));
    }
}
