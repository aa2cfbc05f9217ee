import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's resource manager and sprite drawer (GameScreen.dataStore). Every kind is queued by
 * id and read by the next load(): string tables (/strings.txt), short tables (/tables.txt),
 * layouts (/layouts.txt), object tables (/levels.txt) and sprite images (/img/id.png). The sprite
 * views (/sprites.txt) are read by the first load().
 *
 * A data file holds blocks: a line "@id", then the block's lines until the next '@' line. Empty
 * lines and lines starting with '#' are skipped. A string table has one entry per line; a short
 * table or layout one row per line, values separated by ','; an object table one row per line,
 * groups separated by '|', values in a group by ',' (an Integer when it parses as one, else the
 * String).
 *
 * A view line is "sheet,column:frame;frame;..." where a frame is "imageId x y w h dx dy": the
 * source rectangle in the image, drawn at (x + dx, y + dy) from the reference point.
 */
public final class HudRenderer {
    private static HudRenderer instance;

    private static final int STRINGS = 0;
    private static final int SHORTS = 1;
    private static final int LAYOUTS = 2;
    private static final int OBJECTS = 3;

    private final boolean[] stringQueued = new boolean[256];
    private final String[][] strings = new String[256][];
    private final boolean[] shortQueued = new boolean[256];
    private final short[][][] shortTables = new short[256][][];
    private final boolean[] layoutQueued = new boolean[256];
    private final int[][][] layouts = new int[256][][];
    private final boolean[] objectQueued = new boolean[256];
    private final Object[][][][] objectTables = new Object[256][][][];
    private final boolean[] imageQueued = new boolean[256];
    private final Image[] images = new Image[256];
    /** views[sheet][column] = frames, each {imageId, x, y, w, h, dx, dy}. */
    private int[][][][] views;

    private HudRenderer() {
    }

    public static HudRenderer getInstance() {
        if (instance == null) {
            instance = new HudRenderer();
        }
        return instance;
    }

    /** Reads the sprite views on the first call, then loads everything queued. */
    public final void load() {
        if (views == null) {
            readViews();
        }
        readBlocks("/strings.txt", stringQueued, STRINGS);
        readBlocks("/tables.txt", shortQueued, SHORTS);
        readBlocks("/layouts.txt", layoutQueued, LAYOUTS);
        readBlocks("/levels.txt", objectQueued, OBJECTS);
        for (int id = 0; id < imageQueued.length; id++) {
            if (imageQueued[id]) {
                imageQueued[id] = false;
                if (images[id] == null) {
                    images[id] = readImage(new StringBuffer().append("/img/").append(id).append(".png").toString());
                }
            }
        }
    }

    /** Lets go of the text rows and string tables (their text is copied out by then). */
    public final void releaseAllStrings() {
        for (int id = 0; id < strings.length; id++) {
            strings[id] = null;
        }
    }

    /** Lets go of every sprite image and empties the image queue. */
    public final void releaseAllImages() {
        for (int id = 0; id < images.length; id++) {
            images[id] = null;
            imageQueued[id] = false;
        }
    }

    public final void queueImage(int id) {
        imageQueued[id] = true;
    }

    public final void queueStrings(int id) {
        stringQueued[id] = true;
    }

    public final String[] getStrings(int id) {
        return strings[id];
    }

    public final void releaseStrings(int id) {
        strings[id] = null;
    }

    public final void queueShortTable(int id) {
        shortQueued[id] = true;
    }

    public final short[][] getShortTable(int id) {
        return shortTables[id];
    }

    public final void releaseShortTable(int id) {
        shortTables[id] = null;
    }

    public final void queueObjectTable(int id) {
        objectQueued[id] = true;
    }

    public final Object[][][] getObjectTable(int id) {
        return objectTables[id];
    }

    public final void queueLayout(int id) {
        layoutQueued[id] = true;
    }

    public final int[][] getLayout(int id) {
        return layouts[id];
    }

    public final void releaseLayout(int id) {
        layouts[id] = null;
    }

    /**
     * Draws frame {@code frame} of the view the owner chose with setViewPosition (type 3: the
     * GameCanvas, type 2: the Sprite). A frame past the end draws the last one; a missing view or
     * image draws nothing.
     */
    public final void drawSprite(Graphics g, int type, Object owner, int frame, int x, int y) {
        int[][] frames = viewOf(type, owner);
        if (frames == null) {
            return;
        }
        int[] f = frames[frame < frames.length ? frame : frames.length - 1];
        Image image = images[f[0]];
        if (image == null) {
            return;
        }
        // Transform 0 is Sprite.TRANS_NONE (the lcdui.game class, not the game's own Sprite).
        g.drawRegion(image, f[1], f[2], f[3], f[4], 0, x + f[5], y + f[6], Graphics.TOP | Graphics.LEFT);
    }

    /** The number of frames of the owner's view; 1 for a missing view, never 0. */
    public final int frameCount(int type, Object owner) {
        int[][] frames = viewOf(type, owner);
        return frames == null ? 1 : frames.length;
    }

    private int[][] viewOf(int type, Object owner) {
        int sheet;
        int column;
        if (type == 3) {
            sheet = ((GameCanvas) owner).viewSheet;
            column = ((GameCanvas) owner).viewColumn;
        } else if (type == 2) {
            sheet = ((Sprite) owner).viewSheet;
            column = ((Sprite) owner).viewColumn;
        } else {
            return null;
        }
        if (views == null || sheet < 0 || sheet >= views.length || column < 0 || column >= views[sheet].length) {
            return null;
        }
        return views[sheet][column];
    }

    private void readViews() {
        String[] lines = readLines("/sprites.txt");
        int sheets = 0;
        int columns = 0;
        for (int i = 0; i < lines.length; i++) {
            int[] key = parseInts(split(lines[i].substring(0, lines[i].indexOf(':')), ','));
            sheets = Math.max(sheets, key[0] + 1);
            columns = Math.max(columns, key[1] + 1);
        }
        int[][][][] v = new int[sheets][columns][][];
        for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            int[] key = parseInts(split(lines[i].substring(0, colon), ','));
            String[] parts = split(lines[i].substring(colon + 1), ';');
            int[][] frames = new int[parts.length][];
            for (int k = 0; k < parts.length; k++) {
                frames[k] = parseInts(split(parts[k].trim(), ' '));
            }
            v[key[0]][key[1]] = frames;
        }
        views = v;
    }

    /** Reads the blocks of the queued ids from one file, once, and empties that queue. */
    private void readBlocks(String name, boolean[] queued, int kind) {
        boolean any = false;
        for (int id = 0; id < queued.length; id++) {
            any |= queued[id];
        }
        if (!any) {
            return;
        }
        String[] lines = readLines(name);
        int i = 0;
        while (i < lines.length) {
            int id = Integer.parseInt(lines[i].substring(1).trim());
            int first = ++i;
            while (i < lines.length && lines[i].charAt(0) != '@') {
                i++;
            }
            if (id < queued.length && queued[id]) {
                store(kind, id, lines, first, i);
            }
        }
        for (int id = 0; id < queued.length; id++) {
            queued[id] = false;
        }
    }

    private void store(int kind, int id, String[] lines, int first, int end) {
        int n = end - first;
        if (kind == STRINGS) {
            String[] ss = new String[n];
            System.arraycopy(lines, first, ss, 0, n);
            strings[id] = ss;
        } else if (kind == SHORTS) {
            short[][] t = new short[n][];
            for (int r = 0; r < n; r++) {
                int[] row = parseInts(split(lines[first + r], ','));
                t[r] = new short[row.length];
                for (int c = 0; c < row.length; c++) {
                    t[r][c] = (short) row[c];
                }
            }
            shortTables[id] = t;
        } else if (kind == LAYOUTS) {
            int[][] t = new int[n][];
            for (int r = 0; r < n; r++) {
                t[r] = parseInts(split(lines[first + r], ','));
            }
            layouts[id] = t;
        } else {
            Object[][][] t = new Object[n][][];
            for (int r = 0; r < n; r++) {
                String[] groups = split(lines[first + r], '|');
                t[r] = new Object[groups.length][];
                for (int k = 0; k < groups.length; k++) {
                    String[] values = split(groups[k], ',');
                    t[r][k] = new Object[values.length];
                    for (int j = 0; j < values.length; j++) {
                        String s = values[j].trim();
                        try {
                            t[r][k][j] = new Integer(Integer.parseInt(s));
                        } catch (NumberFormatException e) {
                            t[r][k][j] = s;
                        }
                    }
                }
            }
            objectTables[id] = t;
        }
    }

    private static Image readImage(String name) {
        InputStream in = GameCanvas.getResource(GameCanvas.class, name);
        if (in == null) {
            return null;
        }
        try {
            return Image.createImage(in);
        } catch (IOException e) {
            throw new RuntimeException("bad image " + name);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** The file's lines (UTF-8), without '\r', empty lines and '#' lines; none if it is missing. */
    private static String[] readLines(String name) {
        InputStream in = GameCanvas.getResource(GameCanvas.class, name);
        if (in == null) {
            return new String[0];
        }
        StringBuffer text = new StringBuffer();
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            char[] buf = new char[1024];
            int n;
            while ((n = reader.read(buf, 0, buf.length)) > 0) {
                text.append(buf, 0, n);
            }
            reader.close();
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + name);
        }
        String[] all = split(text.toString(), '\n');
        int count = 0;
        for (int i = 0; i < all.length; i++) {
            String line = all[i];
            if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() > 0 && line.charAt(0) != '#') {
                all[count++] = line;
            }
        }
        String[] lines = new String[count];
        System.arraycopy(all, 0, lines, 0, count);
        return lines;
    }

    private static String[] split(String s, char separator) {
        int count = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == separator) {
                count++;
            }
        }
        String[] parts = new String[count];
        int start = 0;
        for (int k = 0; k < count - 1; k++) {
            int end = s.indexOf(separator, start);
            parts[k] = s.substring(start, end);
            start = end + 1;
        }
        parts[count - 1] = s.substring(start);
        return parts;
    }

    private static int[] parseInts(String[] parts) {
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Integer.parseInt(parts[i].trim());
        }
        return values;
    }
}
