// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    /**
     * Draws the whole image flipped by manipulation (0x2000 horizontal, 0x4000 vertical, 180 both)
     * within the current clip.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
