// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // Only these three exact values are mapped; any other manipulation, such as
                // FLIP_HORIZONTAL | ROTATE_180 or a 90-degree rotation, is drawn untransformed in
                // this stub, whereas the Nokia API applies combined flips and rotations.
                int transform = manipulation == FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR
                        : manipulation == FLIP_VERTICAL ? Sprite.TRANS_MIRROR_ROT180
                        : manipulation == ROTATE_180 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
