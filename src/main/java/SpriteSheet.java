/*
 * Loads ten PNG images stored back to back in one resource and decodes one at a time into image,
 * which draw paints four times around offsetX, offsetY. frameLengths gives each image's byte size,
 * so a frame starts at the sum of the lengths before it. recolorFrame rewrites an image's palette
 * inside imageData using crcTable, which the constructor builds. The new colours only show once
 * advanceFrame decodes that frame again.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteSheet {
    public Image image;
    public int[] frameLengths = {1425,1446,1468,1501,1471,1478,1441,1510,1458,1466};
    public byte[] imageData;
    public int frame;
    public int frameCount;
    public int offsetX = 0;
    public int offsetY = 0;
    public int visible = 1;
    public static boolean enabled;
    private long[] crcTable = new long[256];

    public SpriteSheet(String name, int count, int x, int y) {
        int totalSize = 0;

        // The buffer always spans all ten lengths whatever count is passed; count only limits
        // which frames advanceFrame visits.
        for(int index = 0; index < 10; ++index) {
            totalSize += frameLengths[index];
        }

        this.imageData = new byte[totalSize];
        InputStream stream = null;

        try {
            stream = this.getClass().getResourceAsStream("/" + name + ".dat");
            new DataInputStream(stream).readFully(this.imageData);
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception e) {
            System.out.println("error " + e + " creating buffer");
        }

        System.gc();
        this.buildCrcTable();
        this.visible = 1;
        this.frameCount = count;
        this.offsetX = x;
        this.offsetY = y;
        this.frame = 0;
        // Decodes frame 0 so image is ready before the first draw.
        this.advanceFrame(0);
        System.gc();
    }

    public void update(int[] pixels, int x, int y) {
    }

    private int toUnsigned(byte value) {
        return value & 255;
    }

    public void buildCrcTable() {
        // Reflected CRC-32 table as PNG chunk checksums use; long values keep the 32-bit results
        // unsigned.
        for(int index = 0; index < 256; ++index) {
            long value = index;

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

    // Recolours the PNG frame at imageData[start] for a level: its eight colours go into the PLTE chunk,
    // whose CRC-32 is written anew.
    public void recolorFrame(int[] colors, int level, int start) {
        // Skips the 8-byte PNG signature, then hops chunk by chunk (length, type, data and CRC, so
        // length plus 12 bytes) until the type reads PLTE; the frame must contain one.
        int chunk = start + 8;
        while (this.readInt(chunk + 4) != 0x504c5445) {
            chunk += this.readInt(chunk) + 12;
        }

        // end is the offset of the chunk's CRC. Only the first eight RGB entries are rewritten:
        // level 2 takes colors[16] to colors[23], and 0xFF8040 becomes bytes FF, 80, 40.
        int end = chunk + 8 + this.readInt(chunk);
        for (int index = 0; index < 8; ++index) {
            int color = colors[level * 8 + index];
            this.imageData[chunk + 8 + index * 3] = (byte)(color >> 16);
            this.imageData[chunk + 9 + index * 3] = (byte)(color >> 8);
            this.imageData[chunk + 10 + index * 3] = (byte)color;
        }

        long crc = 0xffffffffL;
        // The CRC covers the chunk type and data but not the length, and is written big-endian
        // below.
        for (int index = chunk + 4; index < end; ++index) {
            crc = this.crcTable[(int)((crc ^ this.toUnsigned(this.imageData[index])) & 255L)] ^ crc >> 8;
        }

        crc ^= 0xffffffffL;
        for (int index = 0; index < 4; ++index) {
            this.imageData[end + index] = (byte)(crc >> 24 - 8 * index);
        }
    }

    private int readInt(int offset) {
        return this.toUnsigned(this.imageData[offset]) << 24 | this.toUnsigned(this.imageData[offset + 1]) << 16
                | this.toUnsigned(this.imageData[offset + 2]) << 8 | this.toUnsigned(this.imageData[offset + 3]);
    }

    // Frames are stored back to back in imageData; wraps around at either end.
    public int advanceFrame(int step) {
        this.frame += step;
        // With frameCount 10, stepping -1 from 0 gives 9 and +1 from 9 gives 0; only one wrap is
        // applied, so larger steps land on 0 or on the last frame.
        if(step < 0 && this.frame < 0) {
            this.frame = this.frameCount - 1;
        } else if(step > 0 && this.frame >= this.frameCount) {
            this.frame = 0;
        }

        int offset = 0;

        // For example, frame 2 starts at 1425 + 1446 = 2871.
        for(int index = 0; index < this.frame; ++index) {
            offset += this.frameLengths[index];
        }

        this.image = null;

        try {
            this.image = Image.createImage(this.imageData, offset, this.frameLengths[this.frame]);
        } catch (Exception e) {
            System.out.println("error " + e + " creating image " + this.frame);
        }

        return this.frame;
    }

    // Draws the quarter image into all four quadrants, mirrored horizontally and/or vertically.
    public void draw() {
        if(this.visible != 0) {
            // The four copies are placed 72 pixels apart around offsetX, offsetY, and the
            // transform flags 8192, 16384 and 24576 pick the mirroring for each.
            GameCanvas.directGraphics.drawImage(this.image, this.offsetX - 72, this.offsetY - 72, 0, 0);
            GameCanvas.directGraphics.drawImage(this.image, this.offsetX, this.offsetY - 72, 0, 8192);
            GameCanvas.directGraphics.drawImage(this.image, this.offsetX - 72, this.offsetY, 0, 16384);
            GameCanvas.directGraphics.drawImage(this.image, this.offsetX, this.offsetY, 0, 24576);
        }

    }
}
