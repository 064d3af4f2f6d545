import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One actor kind's frames and animation sequences, cut from a sheet image.
 */
public final class Sprite {
    public static Sprite[] sprites;
    /**
     * Sheets shared by the sprites, loaded once each. images[0] also holds the HUD digits.
     */
    public static Image[] images;
    /**
     * [sequence][frame]: a tile index in bits 0-9 and a hold in ticks in bits 10-15.
     */
    public short[][] animations;
    private Image image;
    // per tile: source x, source y, width, height, and the offset of its top-left from the anchor
    private short[][] frames;

    /**
     * Record layout: the sheet's slot in images (byte) and file name (UTF), a frame count (short)
     * and six shorts per frame (source x, y, width, height, offset x, y from the anchor), a
     * sequence count (byte), then per sequence an entry count (byte) and its shorts.
     */
    public void load(DataInputStream stream) throws Exception {
        int sheet = stream.readUnsignedByte();
        String name = stream.readUTF();
        if (images == null) {
            images = new Image[sprites.length];
        }
        if (images[sheet] == null) {
            images[sheet] = Image.createImage("/" + name);
        }
        image = images[sheet];

        frames = new short[stream.readUnsignedShort()][6];
        for (int i = 0; i < frames.length; ++i) {
            for (int j = 0; j < 6; ++j) {
                frames[i][j] = stream.readShort();
            }
        }

        animations = new short[stream.readUnsignedByte()][];
        for (int i = 0; i < animations.length; ++i) {
            animations[i] = new short[stream.readUnsignedByte()];
            for (int j = 0; j < animations[i].length; ++j) {
                animations[i][j] = stream.readShort();
            }
        }
    }

    /**
     * Draws tile with its anchor at x, y. A flip mirrors the frame around the anchor.
     */
    public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int tile) {
        short[] f = frames[tile];
        int left = flipX ? x - f[4] - f[2] : x + f[4];
        int top = flipY ? y - f[5] - f[3] : y + f[5];
        // TRANS_MIRROR_ROT180 is the vertical mirror, and TRANS_ROT180 mirrors both ways.
        int transform = flipX
                ? (flipY ? javax.microedition.lcdui.game.Sprite.TRANS_ROT180
                        : javax.microedition.lcdui.game.Sprite.TRANS_MIRROR)
                : (flipY ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180
                        : javax.microedition.lcdui.game.Sprite.TRANS_NONE);
        g.setClip(left, top, f[2], f[3]);
        g.drawRegion(image, f[0], f[1], f[2], f[3], transform, left, top, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Nokia DirectGraphics manipulation, with ROTATE_180 for both flips.
     */
    public static int getTransform(boolean flipX, boolean flipY) {
        if (flipX && flipY) {
            return DirectGraphics.ROTATE_180;
        }
        return (flipX ? DirectGraphics.FLIP_HORIZONTAL : 0) | (flipY ? DirectGraphics.FLIP_VERTICAL : 0);
    }
}
