import javax.microedition.lcdui.Graphics;

/**
 * A text box. Its text breaks at '/' and wraps within the box less padLeft and padRight; it
 * scrolls by lines (scroll) or, for the credits, by pixels on every flush().
 */
public final class Renderer {
    /** The box's left edge on the screen. */
    public int boxX;
    public int y;
    public int width;
    public int height;
    /** The text's horizontal window inside the box, from x to end (0 and width). */
    public int x;
    public int end;
    public int padLeft = 4;
    public int padRight = 4;
    public String[] lines = new String[0];
    /** The first line shown, moved by scroll. */
    public int topLine;
    /** How many pixels the credits have moved up, advanced by flush. */
    public int offset;
    private boolean centred;
    private int style;

    public Renderer(int x, int y, int width, int height, boolean flag) {
        this.boxX = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.end = width;
    }

    /** mode 1 centres each line; style is the TextUtil style of the text. */
    public final void setText(String text, int mode, int style) {
        this.centred = mode == 1;
        this.style = style;
        this.lines = TextUtil.wrapLines(text, width - padLeft - padRight, style);
    }

    public final void reset() {
        topLine = 0;
        offset = 0;
    }

    public final int visibleLines() {
        return Math.max(1, height / TextUtil.lineHeight());
    }

    public final void scroll(int delta) {
        topLine = Math.max(0, Math.min(topLine + delta, lines.length - visibleLines()));
    }

    /** Moves the credits up one pixel; once all have passed, they start again from below. */
    public final void flush() {
        offset++;
        if (offset > height + lines.length * TextUtil.lineHeight()) {
            offset = 0;
        }
    }

    public final void paint(Graphics g, int anchor) {
        drawLines(g, y - topLine * TextUtil.lineHeight(), 0, style);
    }

    /** The credits: lines start at the bottom of the box and move up with flush. */
    public final void render(Graphics g, int gap, int style) {
        drawLines(g, y + height - offset, gap, style);
    }

    public final void renderScrolled(Graphics g, int gap, int style) {
        drawLines(g, y - topLine * (TextUtil.lineHeight() + gap), gap, style);
    }

    private void drawLines(Graphics g, int top, int gap, int style) {
        g.setClip(boxX + x, y, end - x, height);
        for (int i = 0; i < lines.length; i++) {
            int lineY = top + i * (TextUtil.lineHeight() + gap);
            int lineX = boxX + (centred ? (x + end) / 2 - TextUtil.stringWidth(lines[i]) / 2 : x + padLeft);
            TextUtil.drawString(g, lines[i], lineX, lineY, Graphics.TOP | Graphics.LEFT, style);
        }
        g.setClip(0, 0, BaseGameCanvas.getInstance().getWidth(), BaseGameCanvas.getInstance().getHeight());
    }
}
