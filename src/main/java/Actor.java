/*
 * Holds one on-screen object's world position, screen position and sprite; it draws the object
 * each frame and tests it against another object for overlap. While dying is zero, draw shows one
 * frame of the sprite strip and, while hitTimer is positive, a small impact flash at hitX, hitY.
 * Once dying is nonzero it plays an explosion instead, using images and width and offset tables
 * from the static canvas. Every type but 3 also gets a few randomly scattered secondary bursts.
 * Each drawing step clips to one frame's rectangle and shifts the whole strip image so that frame
 * lands inside it. The static canvas must be assigned before any draw call.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Actor {
    public int screenX;
    public int screenY;
    public int width;
    public int height;
    public int frameOffset;
    public int worldY;
    public int distance;
    public int worldX;
    public int halfWidth;
    public int halfHeight;
    public int halfDepth;
    public byte type;
    public int dying;
    public int hitTimer;
    public int sizeLevel;
    public boolean flipped;
    public Image image;
    public int hitX;
    public int hitY;
    /**
     * Frame height of the current explosion, set again on every dying draw (45 for type 3, 32
     * otherwise); the secondary bursts reuse it.
     */
    private int animHeight;
    private int hitHeight;
    /**
     * Burst state is built on the first dying draw of a non-type-3 actor and then kept; a
     * particleFrame at or below zero is waiting, and 1 to 6 are visible frames.
     */
    private int particleCount;
    private byte[] particleOffsetX;
    private byte[] particleOffsetY;
    private byte[] particleFrame;
    private static Random random = new Random();
    public static GameCanvas canvas;

    public Actor(int width, int height) {
        this.width = width;
        this.height = height;
        this.hitHeight = 12;
    }

    public void draw(Graphics g, int baseX, int baseY) {
        if(this.dying == 0) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            int left = this.screenX - (this.width >> 1);
            int top = this.screenY - (this.height >> 1);
            g.setClip(left, top, this.width, this.height);
            if(this.flipped) {
                // The image is flipped horizontally, so it is placed so that columns frameOffset
                // to frameOffset+width still fall in the clip. For example, image width 100,
                // frameOffset 20 and width 30 put the image at left-50, and flipped columns 50 to
                // 79 land at left.
                dg.drawImage(this.image, left - this.image.getWidth() + this.frameOffset + this.width, top, 0, 8192);
            } else {
                dg.drawImage(this.image, left - this.frameOffset, top, 0, 0);
            }

            if(this.hitTimer > 0) {
                // Smaller sprite frames for actors further away.
                int distanceStep = 0;
                // Distance 40 gives step 1, so with hitTimer 2 the frame index is 1; distance 64
                // or more gives step 2.
                if(this.distance >= 32) {
                    ++distanceStep;
                    if(this.distance >= 64) {
                        ++distanceStep;
                    }
                }

                int frameIndex = 2 - this.hitTimer + distanceStep;
                byte frameWidth = canvas.resourceData[1233 + frameIndex];
                int hitLeft = baseX + this.hitX - (frameWidth >> 1);
                int hitTop = baseY + this.hitY - (this.hitHeight >> 1);
                g.setClip(hitLeft, hitTop, frameWidth, this.hitHeight);
                dg.drawImage(canvas.explosionSmallImage, hitLeft - canvas.resourceData[1237 + frameIndex], hitTop, 0, 0);
            }
        } else {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // For type 3 the phase folds around 7, so dying values ending in 0 to 9 pick entries
            // 7,6,5,4,3,2,1,0,1,2; other types count down from entry 6 at phase 0 to entry 0 at
            // phase 6.
            int phase = this.dying % 10;
            byte frameWidth;
            short frameOffset;
            if(this.type == 3) {
                phase -= 7;
                if(phase < 0) {
                    phase = -phase;
                }

                frameWidth = canvas.resourceData[1214 + phase];
                frameOffset = canvas.scaleTable[31 + phase];
                this.animHeight = 45;
            } else {
                int frameIndex = 6 - phase;
                frameWidth = canvas.resourceData[1221 + frameIndex];
                frameOffset = canvas.resourceData[1227 + frameIndex];
                this.animHeight = 32;
            }

            int left = this.screenX - (frameWidth >> 1);
            int top = this.screenY - (this.animHeight >> 1);
            g.setClip(left, top, frameWidth, this.animHeight);
            if(this.type == 3) {
                dg.drawImage(canvas.minaExplImage, left - frameOffset, top, 0, 0);
            } else {
                dg.drawImage(canvas.explosionImage, left - frameOffset, top, 0, 0);
                if(this.particleFrame == null) {
                    // An arithmetic shift by 30 leaves -2 to 1, so there are zero to three
                    // particles; start frames likewise come out as -1 to 2, so some bursts show up
                    // a draw or two later.
                    this.particleCount = (random.nextInt() >> 30) + 2;
                    this.particleFrame = new byte[this.particleCount];
                    this.particleOffsetX = new byte[this.particleCount];
                    this.particleOffsetY = new byte[this.particleCount];

                    for(int index = 0; index < this.particleCount; ++index) {
                        this.particleFrame[index] = (byte)(-(random.nextInt() >> 30));
                        // Offsets run from -16 to -1 (halved to -8 to -1 when far away) and are
                        // subtracted, so each burst sits 1 to 16 pixels right of and below the
                        // centre.
                        this.particleOffsetX[index] = (byte)((random.nextInt() >> 28) - 8);
                        this.particleOffsetY[index] = (byte)((random.nextInt() >> 28) - 8);
                        if(this.distance >= 64) {
                            this.particleOffsetX[index] = (byte)(this.particleOffsetX[index] >> 1);
                            this.particleOffsetY[index] = (byte)(this.particleOffsetY[index] >> 1);
                        }
                    }
                }

                for(int index = 0; index < this.particleCount; ++index) {
                    if(this.particleFrame[index] > 0) {
                        int centerX = this.screenX - this.particleOffsetX[index];
                        int centerY = this.screenY - this.particleOffsetY[index];
                        int particleIndex = 6 - this.particleFrame[index];
                        byte particleWidth = canvas.resourceData[1221 + particleIndex];
                        int particleLeft = centerX - (particleWidth >> 1);
                        int particleTop = centerY - (this.animHeight >> 1);
                        g.setClip(particleLeft, particleTop, particleWidth, this.animHeight);
                        dg.drawImage(canvas.explosionImage, particleLeft - canvas.resourceData[1227 + particleIndex], particleTop, 0, 0);
                    }

                    // Every draw advances each particle; after frame 6 it drops to 0, shows again
                    // as frame 1 on the next draw, and so repeats while the actor keeps dying.
                    ++this.particleFrame[index];
                    if(this.particleFrame[index] > 6) {
                        this.particleFrame[index] = 0;
                    }
                }
            }
        }

        // Resets the clip to the 96 by 65 area at the origin so later drawing is not confined to
        // the last frame rectangle.
        g.setClip(0, 0, 96, 65);
    }

    public boolean collidesWith(Actor other) {
        // Box test on three axes using half extents, where touching faces count as a hit; e.g.
        // worldX 10 and 20 with halfWidth 5 each meet at 15 and overlap on that axis.
        return this.worldX + this.halfWidth >= other.worldX - other.halfWidth && other.worldX + other.halfWidth >= this.worldX - this.halfWidth && this.worldY + this.halfHeight >= other.worldY - other.halfHeight && other.worldY + other.halfHeight >= this.worldY - this.halfHeight && this.distance + this.halfDepth >= other.distance - other.halfDepth && other.distance + other.halfDepth >= this.distance - this.halfDepth;
    }
}
