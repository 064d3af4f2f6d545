/*
 * Draws a full-screen exit page on a black background, with two heading lines, the link wrapped to
 * fit and soft-key labels in the bottom corners, and hands the link to the platform when asked.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Exit page: invites the player to download the game. Select opens the link, back quits.
 */
public final class AdScreen {
    private final MIDlet midlet;
    private final int width;
    private final int height;
    private final String url;

    public AdScreen(MIDlet midlet, int width, int height, String url) {
        this.midlet = midlet;
        this.width = width;
        this.height = height;
        this.url = url;
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(Font.getDefaultFont());
        g.setColor(16776960);
        g.drawString("更多精彩游戏，", width / 2, 40, Graphics.TOP | Graphics.HCENTER);
        g.drawString("欢迎下载：", width / 2, 60, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16777215);
        // Wrapping leaves an 8 px margin on each side: on a 176 px wide screen each line is at
        // most 160 px wide and centred at x 88.
        String[] lines = TextUtil.splitLines(url, width - 16);
        for (int i = 0; i < lines.length; ++i) {
            // Lines start at y 90 and step by the font height plus 2 px, so a 16 px font puts the
            // second line at y 108.
            g.drawString(lines[i], width / 2, 90 + i * (Font.getDefaultFont().getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString("下载", 0, height, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("退出", width, height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * A refused request still lets the game quit.
     */
    public final void openUrl() {
        try {
            midlet.platformRequest(url);
        } catch (Exception ex) {
        }
    }
}
