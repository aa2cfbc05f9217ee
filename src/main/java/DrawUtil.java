/*
 * Bundles drawing, random-number and small decoding helpers for the game screens, plus the soundOn
 * and musicStarted flags that GameScreen's music calls check and set. Screen size is read from the
 * BaseGameCanvas instance once, when the object is built, and each drawing method resets the clip
 * to that full area before painting. nextRandom and shuffle share one Random.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class DrawUtil {
    public int width = BaseGameCanvas.getInstance().getWidth();
    public int height = BaseGameCanvas.getInstance().getHeight();
    public int centerX = this.width / 2;
    public int centerY = this.height / 2;

    private Random random;
    public boolean soundOn = false;
    public boolean musicStarted = false;

    public DrawUtil() {
        this.random = new Random();
    }

    public final void clipToScreen(Graphics g) {
        g.setClip(0, 0, this.width, this.height);
    }

    // 颜色参数未使用，始终以黑色绘制
    public final void drawSegment(Graphics g, int color, int x1, int y1, int x2, int y2) {
        this.clipToScreen(g);
        g.setColor(0);
        g.drawLine(x1, y1, x2, y2);
    }

    public final void fillArea(Graphics g, int color, int x, int y, int w, int h) {
        this.clipToScreen(g);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public final void drawGradient(Graphics g, int topR, int topG, int topB, int bottomR, int bottomG, int bottomB, int startY, int endY) {
        int lineWidth = this.width;
        int y = 0;
        int red = 0;
        int green = 0;
        int blue = 0;
        this.clipToScreen(g);

        // Each row's colour is an integer-divided linear blend from the top colour at startY
        // toward the bottom one: with topR 0, bottomR 100, startY 0 and endY 10, row 5 gets red
        // 50. If endY is not above startY nothing is drawn, so the divisor is never zero.
        for (int row = 0; row < endY - startY; ++row) {
            y = startY + row;
            red = (bottomR - topR) * row / (endY - startY) + topR;
            green = (bottomG - topG) * row / (endY - startY) + topG;
            blue = (bottomB - topB) * row / (endY - startY) + topB;
            g.setColor(red, green, blue);
            g.drawLine(0, y, lineWidth, y);
        }
    }

    public final int[][] parseCodes(String[] arr) {
        int[][] codes = new int[arr.length][2];

        for (int i = 0; i < arr.length; ++i) {
            // Character 1 gives the first code and character 3 the second; unmatched letters give
            // 0 and 'o' gives -1. Each string needs at least four characters; "xsxu" yields {1,
            // 2}.
            codes[i][0] = arr[i].charAt(1) == 't' ? 0 :
                    (arr[i].charAt(1) == 's' ? 1 : arr[i].charAt(1) == 'm' ? 2 :
                    (arr[i].charAt(1) == 'l' ? 3 : arr[i].charAt(1) == 'f' ? 4 :
                    (arr[i].charAt(1) == 'r' ? 5 : arr[i].charAt(1) == 'q' ? 6 :
                    (arr[i].charAt(1) == 'e' ? 7 : arr[i].charAt(1) == 'v' ? 8 :
                    (arr[i].charAt(1) == 'b' ? 9 : arr[i].charAt(1) == 'c' ? 10 :
                    (arr[i].charAt(1) == 'o' ? -1 : 0))))));
            codes[i][1] = arr[i].charAt(3) == 'n' ? 0 : (arr[i].charAt(3) == 'h' ? 1 :
                    (arr[i].charAt(3) == 'u' ? 2 : (arr[i].charAt(3) == 'o' ? -1 : 0)));
        }

        return codes;
    }

    public static int abs(int val) {
        return val < 0 ? -val : val;
    }

    public final int nextRandom(int min, int max) {
        // Yields min through max - 1: for min 3 and max 7 the remainder by 4 is -3..3, abs makes
        // it 0..3, so 3..6. Equal bounds divide by zero.
        return abs(this.random.nextInt() % (max - min)) + min;
    }

    public final int[] shuffle(int[] items) {
        if (items == null) {
            return null;
        }
        int[] result = new int[items.length];

        int count = items.length;
        for (int i = 0; i < items.length; i++) {
            int pick = this.nextRandom(0, count);
            result[i] = items[pick];
            // Draws without replacement, with items itself as the pool: the picked slot takes the
            // last unpicked value, so items is changed. For {a, b, c}, picking 0 gives result[0] =
            // a and pool {c, b}.
            items[pick] = items[count - 1];
            count--;
        }

        return result;
    }

    /**
     * 检查小矩形是否被包含在大矩形里面，返回true，反之返回false
     *
     * @param x1 大矩形x坐标
     * @param y1 大矩形y坐标
     * @param x2 小矩形x坐标
     * @param y2 小矩形y坐标
     * @param w1 大矩形宽度
     * @param h1 大矩形高度
     * @param w2 小矩形宽度
     * @param h2 小矩形高度
     * @return 如果小矩形在大矩形内，返回true，反之返回false
     */
    public static boolean rectContains(
            int x1, int y1, int w1, int h1,
            int x2, int y2, int w2, int h2) {
        // Comparisons are strict, so a rectangle touching the outer edge is not contained. With
        // zero width and height this tests a point, as SteeringMover does.
        return (x2 > x1 && y2 > y1) && (((x2 + w2) < (x1 + w1)) && ((y2 + h2) < (y1 + h1)));

    }

    public static int pickLength(int type, int idx) {
        switch (type) {
            case 2:
            case 4:
            case 6:
                return 2;
            case 3:
            case 5:
            case 7:
                return 3;
            default:
                return idx;
        }
    }
}
