// Stand-in for Nokia's com.nokia.mid.ui.DirectUtils (Nokia UI API, served by no registry):
// DirectGraphics drawn through MIDP 2.0 Graphics.drawRegion, the flips as its transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    // by manipulation / 8192: none, FLIP_HORIZONTAL (8192), FLIP_VERTICAL (16384), both
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                        TRANSFORMS[manipulation / 8192 & 3], x, y, anchor);
            }
        };
    }
}
