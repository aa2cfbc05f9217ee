/**
 * Keeps a bounded list of text rows, each with a checked flag, plus the layout values a caller
 * needs to show it a page at a time. The constructor fixes the capacity and works out how many
 * rows fit the view; add appends rows until that capacity and ignores further ones.
 */
public final class PagedList {
    public int firstRowY;
    public int rowHeight;
    public int offset;
    public int index;
    public int visibleRows;
    public int limit;
    public boolean[] checked;
    public int top;
    private int capacity;
    private GameScreen screen;
    public int itemHeight;
    public int itemCount;
    public String[] texts;
    public int color = 0xFFFFFF;
    public int selectedColor = 0xFFCC00;
    public int colorMode;

    public PagedList(int firstRowY, int viewHeight, int rowHeight, int viewWidth, int top, int itemHeight, int capacity) {
        this.firstRowY = firstRowY;
        this.top = top;
        this.itemHeight = itemHeight;
        this.offset = 0;
        this.screen = BaseGameCanvas.getInstance();
        // A row height of zero or less falls back to the font height. visibleRows is the number of
        // whole rows that fit: a view of 100 with rows of 16 gives 6.
        if (rowHeight <= 0) {
            this.rowHeight = this.screen.fontHeight;
        } else {
            this.rowHeight = rowHeight;
        }

        this.visibleRows = viewHeight / this.rowHeight;
        this.capacity = capacity;
        // A capacity of zero or less leaves both arrays null; add still returns at once, because
        // itemCount 0 is not below capacity.
        if (this.capacity > 0) {
            this.texts = new String[this.capacity];
            this.checked = new boolean[this.capacity];
        }

        this.itemCount = 0;
    }

    public final void add(String text, boolean flag) {
        if (this.itemCount >= this.capacity) {
            return;
        }

        this.texts[this.itemCount] = text;
        this.checked[this.itemCount] = true;
        ++this.itemCount;
    }

    public final int countChecked() {
        int count = 0;
        // Counting stops at index limit: five checked items with limit 3 give 3, limit 0 gives 0,
        // and a negative limit or one at or past itemCount counts every item.
        for (int idx = 0; idx < this.itemCount && idx != this.limit; idx++) {
            if (this.checked[idx]) {
                ++count;
            }
        }
        return count;
    }
}
