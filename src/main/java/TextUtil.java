import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks text into lines for the scrolling pages.
 */
public final class TextUtil {
    /**
     * Each line fits width pixels in the default font. A line ends at '\n' or before the character
     * that would overflow, so texts without spaces break anywhere.
     */
    public static String[] splitLines(String text, int width) {
        Font font = Font.getDefaultFont();
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i + 1 - start) > width) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
