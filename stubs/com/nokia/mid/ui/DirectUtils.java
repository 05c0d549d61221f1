// Stand-in for Nokia's com.nokia.mid.ui.DirectUtils (Nokia UI API, served by no registry):
// DirectGraphics drawn through MIDP 2.0 Graphics.drawRegion, the flips as its transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int flips = (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) / FLIP_HORIZONTAL;
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[flips],
                        x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
