// Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics (Nokia UI API, served by no registry):
// only the drawImage that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
