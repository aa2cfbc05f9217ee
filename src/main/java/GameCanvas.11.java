import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// 游戏Canvas类：菜单、记录存储、资源数据的解密与校验
public final class GameCanvas extends Canvas implements Runnable {
    // 游戏引擎和基础属性
    private GameScreen gameScreen;
    public int centerY;
    private int frameCounter;
    private String labelA;
    private String labelB;
    public String currentMessage;
    private String[] labels;
    private String[] labels1;
    private String[] tips;
    public PagedList pagedList;
    public int navigate;
    public int[] modeState;
    private String[] notBest;
    private int delay;
    private SteeringMover[] videoSizes;
    private int videoSpacing;
    private int cursor_y;
    private int buttonY;
    private boolean isMenuMode;
    private int steeringY;
    // 游戏状态标志
    boolean isGameOver;
    private int backStartPosX;
    private int backToLotteryX;
    private Renderer gif;
    private Renderer left;
    // 菜单项文本
    String shopGif;
    String caroGif;
    String exitGif;
    String choiceSkin;
    String exitYes;
    private static String[] cl;
    private static byte[] data;
    private int countcl = 0;
    // 帧间隔与运行时长（毫秒）
    private int frameRate;
    /**
     * The splash runs until the counted time reaches this value in steps of frameRate.
     */
    private long duration;
    private static long time;
    private static MIDlet midlet;
    private Image image;
    // 加密数据的格式版本
    private byte formatVersion = 2;
    // RC4 状态
    private final byte[] rc4Box = new byte[256];
    private int rc4I;
    private int rc4J;
    // SHA-1 状态
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    private long sha1BitCount;
    private int sha1BufferPos;
    private byte[] sha1Buffer;
    private int[] sha1Words;
    private static int gm_zj;
    // 校验用的期望哈希值
    private static int expectedHash2 = 19546;
    private static long expectedHash9 = -2125584492;
    private static long expectedHash13 = -598366446;

    /**
     * 创建两个渲染器（首次调用时）并设置其文本
     */
    private void initEffect() {
        if (gif == null) {
            // Both renderers are centred on the text table, so each origin is the centre minus
            // half the size.
            gif = new Renderer(gameScreen.textTable.centerX - backToLotteryX / 2, gameScreen.textTable.centerY - backStartPosX / 2, backToLotteryX, backStartPosX, false);
            left = new Renderer(gameScreen.textTable.centerX - backToLotteryX / 2, gameScreen.textTable.centerY - backStartPosX / 2, backToLotteryX, backStartPosX, false);
        }

        left.setText(gameScreen.sparks.labelC, 1, 2);
        gif.setText(gameScreen.sparks.pathString, 1, 2);
        reset();
    }

    /**
     * 重置两个渲染器的状态
     */
    public final void reset() {
        delay = 0;
        gif.reset();
        left.reset();
        // Only the left renderer is moved back to x 0, with end one width further on.
        left.x = 0;
        left.end = left.x + left.width;
    }

    /**
     * 按键码为21且游戏未结束时，重新构建菜单
     */
    private void stateChanged() {
        // Only key code 21 rebuilds the menu, and only while the game is not over.
        switch (((BaseGameCanvas) gameScreen).pressedKey) {
            case 21:
                GameCanvas gameCanvas = this;
                if (!isGameOver) {
                    gameCanvas.isMenuMode = false;  // 退出菜单模式
                    gameCanvas.gameScreen.gameStarted = true;
                    gameCanvas.deselectAllMags();
                    if (gameCanvas.isGameOver) {
                        gameCanvas.setRectangle(135, 100, 22, 1, 0, 1, 4);
                    } else {
                        gameCanvas.setRectangle(135, 100, 22, 1, 0, 1, 5);
                    }
                    // Items are added in display order, with choiceSkin inserted only while the
                    // game is running.
                    gameCanvas.pagedList.add(gameCanvas.shopGif, true);
                    gameCanvas.pagedList.add(gameCanvas.caroGif, true);
                    gameCanvas.pagedList.add(gameCanvas.exitGif, true);
                    if (!gameCanvas.isGameOver) {
                        gameCanvas.pagedList.add(gameCanvas.choiceSkin, true);
                    }

                    gameCanvas.pagedList.add(gameCanvas.exitYes, true);
                    gameCanvas.gameScreen.endPress();
                }
                break;
            default:
                break;
        }

    }

    public final void loadGlyphs() {
        gameScreen.layout.clear();
        gameScreen.layout.add(0);
        gameScreen.layout.add(4);
        gameScreen.layout.finish();
    }

    private void loadGif() {
        loadRange(1, 3);
        loadRange(44, 45);
        loadRange(55, 67);
        loadSingle(69);
        gameScreen.layout.begin();
        gameScreen.layout.finish();
    }

    public final void loadImages() {
        loadSingle(45);
        loadRange(64, 67);
        loadRange(1, 3);
        loadSingle(49);
        loadRange(50, 53);
        loadRange(56, 63);
        loadSingle(69);
        loadRange(71, 73);
        loadRange(76, 86);
        loadRange(98, 100);
        loadRange(103, 105);
        gameScreen.layout.begin();
        gameScreen.layout.finish();
    }

    private void loadRange(int first, int last) {
        // Both bounds are inclusive.
        for (int i = first; i <= last; ++i) {
            gameScreen.layout.add(i);
        }
    }

    private void loadSingle(int index) {
        for (int i = index; i <= index; ++i) {
            gameScreen.layout.add(i);
        }
    }

    /**
     * 将时间值写入记录存储的第5条记录
     */
    private static void keyCheck1(long value) {
        RecordStore recordStore = null;

        try {
            // The store is not created here, so a missing store or record 5 is only passed to
            // keyCheck7.
            recordStore = RecordStore.openRecordStore("fairies", false);  // 打开记录存储
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The value is stored as 8 big-endian bytes, matching readLong in readStoredTime.
            dataOutputStream.writeLong(value);  // 写入时间值
            dataOutputStream.flush();
            byte[] bytes = byteArrayOutputStream.toByteArray();  // 获取字节数组
            recordStore.setRecord(5, bytes, 0, bytes.length);  // 写入到记录存储
            byteArrayOutputStream.reset();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception exception) {
            keyCheck7(exception);
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception exception) {
                keyCheck7(exception);
            }

        }

    }

    /**
     * 从记录存储的第5条记录中读取时间值
     * @return 存储的时间值，读取失败时为0
     */
    private long readStoredTime() {
        long timevar = 0L;
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("fairies", false);  // 打开记录存储
            byte[] record = recordStore.getRecord(5);  // 从指定记录读取
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));

            try {
                timevar = dataInputStream.readLong();  // 读取存储的长整型值
            } catch (IOException ioException) {
                ioException.printStackTrace();  // 打印异常堆栈
            }
        } catch (RecordStoreNotFoundException notFound) {
            // A missing store or a missing record 5 recreates the defaults, and 0 is returned.
            createDefaultRecords();
        } catch (RecordStoreException storeException) {
            createDefaultRecords();
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception exception) {
                keyCheck7(exception);
            }

        }

        return timevar;
    }

    // RC4 密钥调度
    private void rc4Init(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4Box[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // The & applies to the whole sum, so sign-extended bytes still give an index in 0 to
            // 255. The key must not be empty, or the modulo divides by zero. Here it is always the
            // 20-byte digest.
            j = j + rc4Box[i] + key[i % key.length] & 0xff;
            byte swap = rc4Box[i];
            rc4Box[i] = rc4Box[j];
            rc4Box[j] = swap;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        // Bytes are mixed from last to first and are signed. The result depends on the platform
        // default encoding of getBytes.
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    public static long currentTime() {
        if (gm_zj >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream getResource(Class c, String name) {
        if (gm_zj >= 1) {
            if (c != null) {
                return c.getResourceAsStream(name);
            }
            // A leading slash is added so the name resolves from the root rather than relative to
            // the String class.
            if (!name.startsWith("/")) {
                name = "/" + name;
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    // 每个字符减1后与递增的序号异或
    private String reverseString(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int key = 0;
        for (int i = 0; i < chars.length; i++) {
            // Subtraction binds tighter than XOR, so each char is (c - 1) ^ index. For example,
            // "ab" becomes two '`' characters. The transform is not its own inverse, so applying
            // it twice changes the value again.
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }
        return new String(chars);
    }

    // RC4 加解密
    private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        // The indices are carried across calls, so consecutive calls continue one keystream.
        int i = rc4I;
        int j = rc4J;
        for (int n = 0; n < length; n++) {
            i = i + 1 & 0xff;
            j = j + rc4Box[i] & 0xff;
            byte swap = rc4Box[i];
            rc4Box[i] = rc4Box[j];
            rc4Box[j] = swap;
            output[outOffset + n] = (byte) (input[inOffset + n] ^ rc4Box[rc4Box[i] + rc4Box[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    private final void sha1Reset() {
        // Standard SHA-1 initial values. The buffers are reallocated because sha1Finish releases
        // them.
        sha1H0 = 1732584193;
        sha1H1 = -271733879;
        sha1H2 = -1732584194;
        sha1H3 = 271733878;
        sha1H4 = 0;
        sha1BitCount = 0L;
        sha1BufferPos = 0;
        sha1H4 = -1009589776;
        sha1Buffer = new byte[64];
        sha1Words = new int[80];
    }

    private static void writeInt(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >>> 24);
        bytes[offset + 1] = (byte) (value >>> 16);
        bytes[offset + 2] = (byte) (value >>> 8);
        bytes[offset + 3] = (byte) value;
    }

    // 处理一个64字节的 SHA-1 数据块
    private void sha1Block(byte[] bytes, int offset) {
        int[] w = sha1Words;
        int t = 0;
        while (t < 16) {
            // The first byte needs no mask, since shifting by 24 discards its sign extension.
            w[t] = bytes[offset] << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
            t++;
            offset += 4;
        }
        for (int k = 16; k < 80; k++) {
            int x = w[k - 3] ^ w[k - 8] ^ w[k - 14] ^ w[k - 16];
            w[k] = x << 1 | x >>> 31;
        }
        int a = sha1H0;
        int b = sha1H1;
        int c = sha1H2;
        int d = sha1H3;
        int e = sha1H4;
        int k;
        for (k = 0; k < 20; k++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[k] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; k < 40; k++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[k] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; k < 60; k++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[k] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; k < 80; k++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[k] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        sha1H0 += a;
        sha1H1 += b;
        sha1H2 += c;
        sha1H3 += d;
        sha1H4 += e;
        // Each block adds its 512 bits here, so sha1Finish counts only the leftover bytes.
        sha1BitCount += 512L;
    }

    // 补位并输出20字节摘要
    private final void sha1Finish(byte[] output, int offset) {
        byte[] buffer = sha1Buffer;
        if (buffer != null) {
            int pos = sha1BufferPos;
            // sha1BitCount already holds the bits of every full block, so only the bytes still
            // buffered are added here.
            long bitCount = sha1BitCount + (pos << 3);
            buffer[pos++] = (byte) -128;
            // The 8-byte length must fit in bytes 56 to 63. If the 0x80 byte has pushed pos past
            // 56, one extra zero-padded block is processed first.
            if (pos > 56) {
                while (pos < 64) {
                    buffer[pos++] = (byte) 0;
                }
                sha1Block(buffer, 0);
                pos = 0;
            }
            while (pos < 56) {
                buffer[pos++] = (byte) 0;
            }
            writeInt(buffer, 56, (int) (bitCount >> 32));
            writeInt(buffer, 60, (int) bitCount);
            sha1Block(buffer, 0);
            // Dropping the buffers means sha1Reset must run before any further update. Another
            // finish only rewrites the stored digest.
            sha1Buffer = null;
            sha1Words = null;
        }
        writeInt(output, offset, sha1H0);
        writeInt(output, offset + 4, sha1H1);
        writeInt(output, offset + 8, sha1H2);
        writeInt(output, offset + 12, sha1H3);
        writeInt(output, offset + 16, sha1H4);
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        sha1Finish(digest, 0);
        return digest;
    }

    private final void sha1Update(byte[] bytes, int offset, int length) {
        if (sha1BufferPos > 0) {
            // A partial buffer is topped up first. If the input cannot fill it, the bytes are only
            // appended below.
            int free = 64 - sha1BufferPos;
            if (length >= free) {
                System.arraycopy(bytes, offset, sha1Buffer, sha1BufferPos, free);
                sha1Block(sha1Buffer, 0);
                sha1BufferPos = 0;
                offset += free;
                length -= free;
            }
        }
        for (; length >= 64; length -= 64) {
            sha1Block(bytes, offset);
            offset += 64;
        }
        System.arraycopy(bytes, offset, sha1Buffer, sha1BufferPos, length);
        sha1BufferPos += length;
    }

    public static Displayable getCurrentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : gm_zj < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    private void advanceState() {
        gm_zj++;
    }

    private static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    /**
     * 用 RC4 解密数据并以 SHA-1 校验；格式不符或校验失败时抛出 IllegalArgumentException
     */
    private byte[] decryptPayload(byte[] key, byte[] input) {
        // Encrypted layout: byte 0 must equal formatVersion, and bytes 1 to 7 are hashed with the
        // key to seed RC4. Everything from byte 8 on is ciphertext. The decrypted text holds an
        // int size, an int marker of -1, the payload, then a 20-byte SHA-1 over input bytes 0 to 7
        // and the plain bytes before the digest. For example, a 100-byte input gives 92 plain
        // bytes, a digest at plain 72 to 91, and 64 payload bytes. The minimum length of 36 allows
        // an empty payload.
        int length = input.length;
        if (length >= 36 && input[0] == formatVersion) {
            sha1Reset();
            sha1Update(input, 1, 7);
            sha1Update(key, 0, key.length);
            rc4Init(sha1Digest());
            byte[] plain = new byte[length - 8];
            rc4Crypt(input, 8, plain, 0, length - 8);
            sha1Reset();
            sha1Update(input, 0, 8);
            sha1Update(plain, 0, length - 28);
            byte[] digest = sha1Digest();
            for (int i = 0; i < 20; i++) {
                if (digest[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int size = readInt(plain, 0);
            int marker = readInt(plain, 4);
            // A size below the payload length makes the copy throw. A larger size leaves zeros at
            // the end. A negative size throws as well.
            byte[] result = new byte[size];
            if (marker == -1) {
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private byte[] decryptData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(reverseString("gh23cg65").getBytes(), 0, key, 0, 8);
            System.arraycopy(reverseString("d24ch6?4").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解密数据：前80字节为校验字符串，其余为图片；失败时退出程序
     */
    private void loadData() {
        try {
            data = decryptData();
            int offset = 0;
            // Each of the cl entries takes 4 big-endian bytes as a decimal string. The image
            // starts at byte 80, so at most 20 entries fit.
            for (int i = 0; i < cl.length; i++) {
                cl[i] = "" + ((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                        | data[offset + 3] & 0xff);
                offset += 4;
            }
            image = Image.createImage(data, 80, data.length - 80);
            data = null;
            // Any failure, including a null result from decryptData, ends the MIDlet.
            if (image == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            data = null;
            midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect(Graphics g, String s, int x, int y) {
        g.setColor(0);
        // Four black copies offset by one pixel form an outline under the white text. The anchor
        // 20 is TOP | LEFT.
        g.drawString(s, x, y - 1, 20);
        g.drawString(s, x - 1, y, 20);
        g.drawString(s, x + 1, y, 20);
        g.drawString(s, x, y + 1, 20);
        g.setColor(0xffffff);
        g.drawString(s, x, y, 20);
    }

    public void runApp() throws Exception {
        ((GameMidlet) midlet).resume();
        ((GameMidlet) midlet).launch();
    }

    private void tick() {}

    public GameCanvas(MIDlet dlet, int mode) {
        frameRate = 64;
        duration = 2048L;
        time = 0L;
        midlet = dlet;
        loadData();
        setFullScreenMode(true);  // 设置为全屏模式
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        // Time advances by a fixed 64 per shown frame, not by wall time. That gives 32 frames
        // before 2048, so time equals 2048 once the loop ends.
        while (time < duration) {
            if (isShown()) {
                long start = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int elapsed = (int) (System.currentTimeMillis() - start);
                if (elapsed < frameRate) {
                    try {
                        Thread.sleep(frameRate - elapsed);
                    } catch (Exception e) {}
                }
                time += (long) frameRate;
            }
        }
        // Until gm_zj reaches 1, currentTime returns 0, getResource and getCurrentDisplayable
        // return null, and paint draws the splash.
        advanceState();
        try {
            // Any exception from starting the game is discarded.
            runApp();
        } catch (Exception e) {}
    }

    public void startThread() {
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        if (gm_zj < 1) {
            // One cl entry is transformed per paint, and only the first 20 are transformed.
            if (countcl < 20) {
                cl[countcl] = reverseString(cl[countcl]);
                countcl++;
            }
            g.setColor(0x043457);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if (image != null) {
                // The anchor 3 is HCENTER | VCENTER, which centres the image on the screen.
                g.drawImage(image, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
    }

    public static boolean hashMismatch13() {
        // The comparison subtracts time, so it matches only after the loop, when time is 2048.
        // cl[13] must then hash to expectedHash13 + 2048.
        return expectedHash13 != hashString(cl[13]) - time;
    }

    public static boolean hashMismatch9() {
        return expectedHash9 != hashString(cl[9]) - time;
    }

    public static boolean hashMismatch2() {
        return expectedHash2 != hashString(cl[2]) - time;
    }
}
