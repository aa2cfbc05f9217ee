import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.DisplayableUI;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet in-process and headless in MicroEmulator 2.0.4, for JUnit tests.
 *
 * <p>Each {@link #start} builds a new emulator ({@code org.microemu.app.Common}, as
 * {@code org.microemu.app.Headless} does) that loads the MIDlet through a new MicroEmulator
 * MIDletClassLoader, the way {@code org.microemu.app.Main} loads it for players. So every start,
 * and every {@link #restart}, sees its classes' static fields freshly initialised, while the
 * in-memory record store (RMS) is kept for the lifetime of this driver. Test code therefore reads
 * the MIDlet's objects by reflection ({@link #get}, {@link #getStatic}, {@link #call}): a cast to
 * a game class would meet the copy loaded by the test's own class loader. {@link
 * #useSystemClassLoader()} gives typed access instead, but then statics survive a restart.
 *
 * <p>Key codes are the MIDP codes of MicroEmulator's default device: the arrows -1..-4, fire
 * (Enter) -5, soft keys -6 (F1) and -7 (F2), clear -8 (Backspace), digits '0'..'9', '*', '#'.
 */
public class GameDriver {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int CLEAR = -8;
    public static final int STAR = '*';
    public static final int POUND = '#';

    /** Key code of a digit key, 0..9. */
    public static int num(int digit) {
        return '0' + digit;
    }

    private static final List<String> EMULATOR_ERRORS = Collections.synchronizedList(new ArrayList<String>());

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        // MicroEmulator logs every class it loads to stdout; keep its errors only, unless
        // -Dgamedriver.log=all.
        if (!"all".equals(System.getProperty("gamedriver.log"))) {
            Logger.removeAllAppenders();
            Logger.addAppender(new LoggerAppender() {
                public void append(LoggingEvent e) {
                    if (e.getLevel() == LoggingEvent.ERROR) {
                        String m = e.getMessage() + (e.hasData() ? " " + e.getFormatedData() : "");
                        EMULATOR_ERRORS.add(m);
                        System.err.println("MicroEmulator error: " + m);
                        if (e.getThrowable() != null) {
                            e.getThrowable().printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private static GameDriver active; // MicroEmulator's state is static: one running MIDlet per JVM

    private int width = 240;
    private int height = 320;
    private boolean systemClassLoader;
    private final List<String> extraArgs = new ArrayList<String>();
    private long defaultTimeoutMs = 10000;
    private long keyGapMs;

    private final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    private String midletClassName;
    private Common emulator;
    private Context context;
    private MIDlet midlet;
    private volatile boolean exited;
    private Set<Thread> threadsBefore = Collections.emptySet();

    private final Object frameLock = new Object();
    private long frames;
    private BufferedImage lastFrame;
    private List<String> lastTexts = Collections.emptyList();
    private List<String> paintingTexts = new ArrayList<String>();

    // ---- configuration (before start) ----

    /** Screen size of the resizable device (default 240 x 320). */
    public GameDriver screenSize(int w, int h) {
        width = w;
        height = h;
        return this;
    }

    /** Load the MIDlet with the test's class loader: typed access, but statics outlive restarts. */
    public GameDriver useSystemClassLoader() {
        systemClassLoader = true;
        return this;
    }

    /** Extra MicroEmulator arguments, e.g. "--propertiesjad", "app.jad". */
    public GameDriver args(String... args) {
        extraArgs.addAll(Arrays.asList(args));
        return this;
    }

    /** Sleep after each key() (default 0): give a game that polls input once a frame time to see it. */
    public GameDriver keyGap(long ms) {
        keyGapMs = ms;
        return this;
    }

    /** Timeout used by the waits that take none (default 10 s). */
    public GameDriver timeout(long ms) {
        defaultTimeoutMs = ms;
        return this;
    }

    // ---- life cycle ----

    /** Starts the MIDlet (startApp has returned when this returns). */
    public GameDriver start(String midletClass) {
        if (emulator != null) {
            throw new IllegalStateException("already started; call stop() or restart()");
        }
        midletClassName = midletClass;
        synchronized (GameDriver.class) {
            if (active != null && active != this) {
                System.err.println("GameDriver: stopping a driver left running (call stop() in @After)");
                active.stop();
            }
            active = this;
            threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
            exited = false;
            EMULATOR_ERRORS.clear();
            context = new Context();
            emulator = new DriverEmulator(context);
            List<String> params = new ArrayList<String>();
            params.add("--resizableDevice");
            params.add(String.valueOf(width));
            params.add(String.valueOf(height));
            if (systemClassLoader) {
                params.add("--appclassloader");
                params.add("system");
            }
            params.addAll(extraArgs);
            params.add(midletClass);
            emulator.initParams(params, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            emulator.setRecordStoreManager(rms); // the same store for every start
            emulator.initMIDlet(true);
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
                emulator = null;
                active = null;
                throw new IllegalStateException("MIDlet " + midletClass + " did not start: " + EMULATOR_ERRORS);
            }
            if (midlet.getClass().getClassLoader() instanceof MIDletClassLoader) {
                // MIDletClassLoader delegates "sun.reflect." but not Java 9+'s "jdk.internal.reflect.",
                // so after 15 reflective calls the JDK's generated accessors fail (IllegalAccessError).
                MIDletClassLoader l = (MIDletClassLoader) midlet.getClass().getClassLoader();
                for (String n : new String[] {"MagicAccessorImpl", "MethodAccessorImpl",
                    "ConstructorAccessorImpl", "SerializationConstructorAccessorImpl", "FieldAccessorImpl"}) {
                    l.disableClassPreporcessing("jdk.internal.reflect." + n);
                }
            }
        }
        return this;
    }

    /** destroyApp(true), as the phone does on exit; then waits for the MIDlet's threads to end. */
    public void stop() {
        if (emulator == null) {
            return;
        }
        try {
            if (!exited && MIDletBridge.getMIDletContext(midlet) != null) {
                try {
                    MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
                } catch (RuntimeException e) {
                    // The MIDlet's destroyApp has run by then: MicroEmulator's own clean-up removes
                    // media players from the list it walks (IndexOutOfBounds) or meets a context
                    // list that changes as the MIDlet's threads end. Only that clean-up is passed.
                    if (!cleanUpFault(e)) {
                        throw new RuntimeException("destroyApp failed", e);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("destroyApp failed", e);
                }
            }
        } finally {
            // J2SEInputMethod's key-release Timer thread is never cancelled by MicroEmulator.
            Object timer = read(J2SEInputMethod.class, context.getDeviceInputMethod(), "keyReleasedDelayTimer");
            ((java.util.Timer) timer).cancel();
            waitForThreads(5000);
            emulator = null;
            synchronized (GameDriver.class) {
                if (active == this) {
                    active = null;
                }
            }
        }
    }

    private static boolean cleanUpFault(Throwable e) {
        StackTraceElement[] trace = e.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            if (trace[i].getMethodName().equals("closeMediaPlayers") || trace[i].getMethodName().equals("destroyMIDletContext")) {
                return true;
            }
        }
        return false;
    }

    /** Stops and starts the same MIDlet again in this JVM, keeping the record stores. */
    public GameDriver restart() {
        String name = midletClassName;
        stop();
        synchronized (frameLock) {
            lastFrame = null;
            lastTexts = Collections.emptyList();
        }
        return start(name);
    }

    /** True once the MIDlet has called notifyDestroyed() (e.g. its Exit command). */
    public boolean exited() {
        return exited;
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** The class loader of the running MIDlet; load its classes with this. */
    public ClassLoader loader() {
        return midlet.getClass().getClassLoader();
    }

    public Display display() {
        return Display.getDisplay(midlet);
    }

    /** The current Displayable (usually the game's Canvas). */
    public Displayable current() {
        return display().getCurrent();
    }

    // ---- input ----

    public void press(int keyCode) {
        displayAccess().keyPressed(keyCode);
        sync();
    }

    public void release(int keyCode) {
        displayAccess().keyReleased(keyCode);
        sync();
    }

    /** Press and release; both have reached the Canvas when this returns (then the key gap). */
    public void key(int keyCode) {
        press(keyCode);
        release(keyCode);
        if (keyGapMs > 0) {
            sleep(keyGapMs);
        }
    }

    public void keys(int... keyCodes) {
        for (int k : keyCodes) {
            key(k);
        }
    }

    /** Press, keep held for ms, release. */
    public void hold(int keyCode, long ms) {
        press(keyCode);
        sleep(ms);
        release(keyCode);
    }

    /** Fires a Command of the current Displayable, as choosing it on a soft key would. */
    public void command(Command c) {
        displayAccess().commandAction(c, current());
        sync();
    }

    public void pointer(int x, int y) {
        displayAccess().pointerPressed(x, y);
        displayAccess().pointerReleased(x, y);
        sync();
    }

    // ---- waiting ----

    /** Waits until every event queued so far (keys, repaints) has been handled. */
    public void sync() {
        final CountDownLatch done = new CountDownLatch(1);
        display().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            if (!done.await(defaultTimeoutMs, TimeUnit.MILLISECONDS)) {
                throw new AssertionError("event queue not drained in " + defaultTimeoutMs + " ms");
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Number of completed paints of the screen so far. */
    public long frameCount() {
        synchronized (frameLock) {
            return frames;
        }
    }

    /** Waits for n more completed paints of the screen. */
    public void waitFrames(int n) {
        long deadline = System.currentTimeMillis() + defaultTimeoutMs * Math.max(1, n);
        synchronized (frameLock) {
            long target = frames + n;
            while (frames < target) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("only " + (n - (target - frames)) + " of " + n
                            + " frames painted in time");
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /** Asks the current Canvas to repaint and waits for that frame (a frame that shows the state now). */
    public void freshFrame() {
        final long before = frameCount();
        Displayable c = current();
        if (c instanceof Canvas) {
            ((Canvas) c).repaint();
        }
        waitUntil("a fresh frame", () -> frameCount() > before);
    }

    public void waitUntil(String what, BooleanSupplier condition) {
        waitUntil(what, condition, defaultTimeoutMs);
    }

    /** Polls condition every 10 ms; AssertionError naming what after timeoutMs. */
    public void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what);
            }
            sleep(10);
        }
    }

    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- what is shown ----

    /** Copy of the last completed frame (the whole device display). */
    public BufferedImage screenshot() {
        synchronized (frameLock) {
            if (lastFrame == null) {
                throw new AssertionError("nothing painted yet");
            }
            return copy(lastFrame);
        }
    }

    public File saveScreenshot(File png) {
        try {
            File dir = png.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            ImageIO.write(screenshot(), "png", png);
            return png;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** 0xRRGGBB of a pixel of the last completed frame. */
    public int rgb(int x, int y) {
        synchronized (frameLock) {
            if (lastFrame == null) {
                throw new AssertionError("nothing painted yet");
            }
            return lastFrame.getRGB(x, y) & 0xFFFFFF;
        }
    }

    /** Strings drawn (drawString/drawChar(s)/drawSubstring) in the last completed frame, in order. */
    public List<String> texts() {
        synchronized (frameLock) {
            return new ArrayList<String>(lastTexts);
        }
    }

    /** The last frame's strings joined by newlines. */
    public String text() {
        StringBuilder sb = new StringBuilder();
        for (String s : texts()) {
            sb.append(s).append('\n');
        }
        return sb.toString();
    }

    public boolean showsText(String part) {
        return text().contains(part);
    }

    // ---- reading and poking the MIDlet's objects (reflection; any access level) ----

    /** Loads a class of the running MIDlet by name. */
    public Class<?> type(String className) {
        try {
            return Class.forName(className, true, loader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Follows a dotted field path from target, e.g. get(canvas, "player.x"). */
    public Object get(Object target, String path) {
        Object o = target;
        for (String name : path.split("\\.")) {
            if (o == null) {
                throw new NullPointerException("null before ." + name + " in " + path);
            }
            o = read(o.getClass(), o, name);
        }
        return o;
    }

    public int getInt(Object target, String path) {
        return ((Number) get(target, path)).intValue();
    }

    /** getStatic("GameMidlet", "startCount"), or a path through a static: "Cls", "inst.state". */
    public Object getStatic(String className, String path) {
        String[] parts = path.split("\\.", 2);
        Object first = read(type(className), null, parts[0]);
        return parts.length == 1 ? first : get(first, parts[1]);
    }

    public void set(Object target, String path, Object value) {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? target : get(target, path.substring(0, dot));
        write(owner.getClass(), owner, path.substring(dot + 1), value);
    }

    public void setStatic(String className, String field, Object value) {
        write(type(className), null, field, value);
    }

    /** Calls a method by name (any access level) with matching argument count. */
    public Object call(Object target, String method, Object... args) {
        return invoke(target.getClass(), target, method, args);
    }

    public Object callStatic(String className, String method, Object... args) {
        return invoke(type(className), null, method, args);
    }

    // ---- record stores (kept across restart) ----

    public String[] recordStoreNames() {
        String[] names = rms.listRecordStores();
        return names == null ? new String[0] : names;
    }

    /** The records of a store by ascending record id; empty if the store does not exist. */
    public List<byte[]> records(String store) {
        List<byte[]> out = new ArrayList<byte[]>();
        if (!Arrays.asList(recordStoreNames()).contains(store)) {
            return out;
        }
        try {
            RecordStore rs = rms.openRecordStore(store, false);
            try {
                RecordEnumeration en = rs.enumerateRecords(null, null, false);
                List<Integer> ids = new ArrayList<Integer>();
                while (en.hasNextElement()) {
                    ids.add(en.nextRecordId());
                }
                Collections.sort(ids);
                for (int id : ids) {
                    out.add(rs.getRecord(id));
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return out;
    }

    /** Adds a record (e.g. a saved game before start); returns its id. */
    public int addRecord(String store, byte[] data) {
        try {
            RecordStore rs = rms.openRecordStore(store, true);
            try {
                return rs.addRecord(data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void deleteRecordStores() {
        rms.deleteStores();
    }

    // ---- internals ----

    private DisplayAccess displayAccess() {
        if (emulator == null) {
            throw new IllegalStateException("not started");
        }
        display(); // creates the Display if the MIDlet has not yet
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private void waitForThreads(long ms) {
        long deadline = System.currentTimeMillis() + ms;
        List<Thread> left = newThreads();
        while (!left.isEmpty() && System.currentTimeMillis() < deadline) {
            sleep(20);
            left = newThreads();
        }
        for (Thread t : left) {
            System.err.println("GameDriver: thread still alive after stop, interrupting: " + t);
            t.interrupt();
        }
    }

    private List<Thread> newThreads() {
        List<Thread> out = new ArrayList<Thread>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && !t.isDaemon() && !threadsBefore.contains(t) && t != Thread.currentThread()
                    && !t.getName().equals("MIDletThreadsTerminator")) {
                out.add(t);
            }
        }
        return out;
    }

    private static BufferedImage copy(BufferedImage src) {
        BufferedImage b = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = b.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return b;
    }

    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + c.getName());
    }

    private static Object read(Class<?> c, Object target, String name) {
        try {
            Field f = field(c, name);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void write(Class<?> c, Object target, String name, Object value) {
        try {
            Field f = field(c, name);
            f.set(Modifier.isStatic(f.getModifiers()) ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Object invoke(Class<?> c, Object target, String name, Object[] args) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (Exception e) {
                        throw new RuntimeException("calling " + name, e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + "/" + args.length + " in " + c.getName());
    }

    /** Like org.microemu.app.Headless's context, with a display component that records frames. */
    private class Context implements EmulatorContext {
        private final DisplayComponent displayComponent = new FrameRecorder();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public java.io.InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            System.err.println("GameDriver: platformRequest " + url);
            return false;
        }
    }

    /** Headless display that wraps each paint to record the strings drawn and keep a frame copy. */
    private class FrameRecorder extends NoUiDisplayComponent implements DisplayRepaintListener {
        FrameRecorder() {
            addDisplayRepaintListener(this);
        }

        public synchronized void repaintRequest(int x, int y, int w, int h) {
            MIDletAccess ma = MIDletBridge.getMIDletAccess();
            if (ma != null && ma.getDisplayAccess() != null
                    && !(ma.getDisplayAccess() instanceof RecordingAccess)) {
                ma.setDisplayAccess(new RecordingAccess(ma.getDisplayAccess()));
            }
            paintingTexts = new ArrayList<String>();
            super.repaintRequest(x, y, w, h);
        }

        public void repaintInvoked(MutableImage image) {
            BufferedImage frame = copy((BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) image).getImage());
            synchronized (frameLock) {
                lastFrame = frame;
                lastTexts = paintingTexts;
                frames++;
                frameLock.notifyAll();
            }
        }
    }

    private class RecordingGraphics extends J2SEDisplayGraphics {
        RecordingGraphics(J2SEDisplayGraphics g) {
            super(g.getGraphics(), g.getImage());
        }

        public void drawString(String s, int x, int y, int anchor) {
            paintingTexts.add(s);
            super.drawString(s, x, y, anchor);
        }
    }

    /** Delegates everything; paint() gets a Graphics that records text. */
    private class RecordingAccess implements DisplayAccess {
        private final DisplayAccess d;

        RecordingAccess(DisplayAccess d) {
            this.d = d;
        }

        public void paint(Graphics g) {
            d.paint(g instanceof J2SEDisplayGraphics ? new RecordingGraphics((J2SEDisplayGraphics) g) : g);
        }

        public void commandAction(Command c, Displayable disp) {
            d.commandAction(c, disp);
        }

        public Display getDisplay() {
            return d.getDisplay();
        }

        public void keyPressed(int k) {
            d.keyPressed(k);
        }

        public void keyRepeated(int k) {
            d.keyRepeated(k);
        }

        public void keyReleased(int k) {
            d.keyReleased(k);
        }

        public void pointerPressed(int x, int y) {
            d.pointerPressed(x, y);
        }

        public void pointerReleased(int x, int y) {
            d.pointerReleased(x, y);
        }

        public void pointerDragged(int x, int y) {
            d.pointerDragged(x, y);
        }

        public boolean isFullScreenMode() {
            return d.isFullScreenMode();
        }

        public void serviceRepaints() {
            d.serviceRepaints();
        }

        public Displayable getCurrent() {
            return d.getCurrent();
        }

        public DisplayableUI getCurrentUI() {
            return d.getCurrentUI();
        }

        public void setCurrent(Displayable disp) {
            d.setCurrent(disp);
        }

        public void sizeChanged() {
            d.sizeChanged();
        }

        public void repaint() {
            d.repaint();
        }

        public void clean() {
            d.clean();
        }
    }

    /** The emulator; the MIDlet's notifyDestroyed() ends the run instead of opening the launcher. */
    private class DriverEmulator extends Common {
        DriverEmulator(EmulatorContext context) {
            super(context);
        }

        public void notifyDestroyed(MIDletContext context) {
            if (midlet == null || context == null || context.getMIDlet() != midlet) {
                return; // a late call from an earlier run
            }
            exited = true;
            notifyImplementationMIDletDestroyed();
            try {
                context.getMIDletAccess().destroyApp(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
