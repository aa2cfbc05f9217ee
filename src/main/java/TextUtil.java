import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text helpers for every screen. Widths and heights come from the game's font
 * (BaseGameCanvas.font, Font.SIZE_SMALL), so they also work outside paint.
 */
public final class TextUtil {
    /** Text colours of styles 0 and 2; style 3 is white with a black outline, -1 keeps g's colour. */
    public static final int[] STYLE_COLORS = {0xFFFFFF, 0xFFFFFF, 0xFFE080, 0xFFFFFF};

    private static Font font() {
        return BaseGameCanvas.getInstance().font;
    }

    public static int stringWidth(String s) {
        return font().stringWidth(s);
    }

    public static int lineHeight() {
        return font().getHeight();
    }

    /**
     * Draws s at (x, y). The anchor is any mix of LEFT/HCENTER/RIGHT and TOP/BOTTOM; 0 is
     * TOP|LEFT, and HCENTER alone (1) is drawn from the top.
     */
    public static void drawString(Graphics g, String s, int x, int y, int anchor, int style) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight();
        }
        g.setFont(font());
        if (style == 3) {
            GameCanvas.DrawEffect(g, s, x, y);
            return;
        }
        if (style >= 0) {
            g.setColor(style < STYLE_COLORS.length ? STYLE_COLORS[style] : style);
        }
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Breaks s into lines no wider than width. A '/' always breaks the line; elsewhere a line
     * breaks after its last space, or between any two characters where it has none.
     */
    public static String[] wrapLines(String s, int width, int style) {
        String[] lines = new String[4];
        int count = 0;
        int start = 0;
        int lastSpace = -1;
        int i = 0;
        while (i <= s.length()) {
            boolean atEnd = i == s.length() || s.charAt(i) == '/';
            if (!atEnd && stringWidth(s.substring(start, i + 1)) > width && i > start) {
                int cut = lastSpace > start ? lastSpace : i;
                lines = append(lines, count++, s.substring(start, cut));
                start = cut == lastSpace ? cut + 1 : cut;
                lastSpace = -1;
                continue;
            }
            if (atEnd) {
                lines = append(lines, count++, s.substring(start, i));
                start = i + 1;
                lastSpace = -1;
            } else if (s.charAt(i) == ' ') {
                lastSpace = i;
            }
            i++;
        }
        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        return result;
    }

    private static String[] append(String[] lines, int at, String line) {
        if (at == lines.length) {
            String[] grown = new String[lines.length * 2];
            System.arraycopy(lines, 0, grown, 0, lines.length);
            lines = grown;
        }
        lines[at] = line;
        return lines;
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            throw new RuntimeException("missing image " + path);
        }
    }
}
