import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteSheet {
    public Image image;
    public int[] frameHeights = {1425,1446,1468,1501,1471,1478,1441,1510,1458,1466};
    public byte[] imageData;
    public int frame;
    public int frameCount;
    public int posX = 0;
    public int posY = 0;
    public int visible = 1;
    public static boolean enabled;
    private long[] crcTable = new long[256];

    public SpriteSheet(String name, int count, int x, int y) {
        int totalSize = 0;

        for(int index = 0; index < 10; ++index) {
            totalSize += frameHeights[index];
        }

        this.imageData = new byte[totalSize];
        InputStream stream = null;

        try {
            stream = this.getClass().getResourceAsStream("/" + name + ".dat");
            stream.read(this.imageData);
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception e) {
            System.out.println("error " + e + " creating buffer");
        }

        System.gc();
        this.buildCrcTable();
        int step = 0;
        this.visible = 1;
        this.frameCount = count;
        this.posX = x;
        this.posY = y;
        this.frame = 0;
        this.advanceFrame(step);
        System.gc();
    }

    public void update(int[] pixels, int x, int y) {
    }

    private int toUnsigned(byte value) {
        return value & 255;
    }

    public void buildCrcTable() {
        for(int index = 0; index < 256; ++index) {
            long value = (long)index;

            for(int bit = 0; bit < 8; ++bit) {
                if((value & 1L) == 1L) {
                    value = 0xedb88320L ^ value >> 1;
                } else {
                    value >>= 1;
                }
            }

            this.crcTable[index] = value;
        }

    }

    // Frames are stored back to back in imageData; wraps around at either end.
    public int advanceFrame(int step) {
        this.frame += step;
        if(step < 0 && this.frame < 0) {
            this.frame = this.frameCount - 1;
        } else if(step > 0 && this.frame >= this.frameCount) {
            this.frame = 0;
        }

        int offset = 0;

        for(int index = 0; index < this.frame; ++index) {
            offset += this.frameHeights[index];
        }

        this.image = null;

        try {
            this.image = Image.createImage(this.imageData, offset, this.frameHeights[this.frame]);
        } catch (Exception e) {
            System.out.println("error " + e + " creating image " + this.frame);
        }

        return this.frame;
    }

    // Draws the quarter image into all four quadrants, mirrored horizontally and/or vertically.
    public void draw() {
        if(this.visible != 0) {
            GameCanvas.directGraphics.drawImage(this.image, this.posX - 72, this.posY - 72, 0, 0);
            GameCanvas.directGraphics.drawImage(this.image, this.posX, this.posY - 72, 0, 8192);
            GameCanvas.directGraphics.drawImage(this.image, this.posX - 72, this.posY, 0, 16384);
            GameCanvas.directGraphics.drawImage(this.image, this.posX, this.posY, 0, 24576);
        }

    }
}
