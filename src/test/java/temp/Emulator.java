package temp;

import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.*;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.*;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet in MicroEmulator's headless host inside this JVM (as org.microemu.app.Headless does, with
 * --appclassloader system --resizableDevice 360 640 --propertiesjad McVenture.jad) and drives it as a user:
 * keys and pointer go through the device's input method and run on the emulator's event thread.
 * One MIDlet at a time: stop() (or restart()) before the next start.
 */
public final class Emulator {
    private final String midletClass;
    private final RecordStoreManager store;
    private final Set<Thread> threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
    private final MIDlet midlet;
    private boolean stopped;

    /** Starts midletClass on a clean in-memory record store. */
    public static Emulator start(String midletClass) {
        return new Emulator(midletClass, new MemoryRecordStoreManager());
    }

    /** Stops this MIDlet and starts it again on the same record store, as a restart of the program. */
    public Emulator restart() { stop(); return new Emulator(midletClass, store); }

    private Emulator(String midletClass, RecordStoreManager store) {
        this.midletClass = midletClass;
        this.store = store;
        Common common = (Common) get(new Headless(), "emulator");
        common.setRecordStoreManager(store); // kept by initParams as no --rms is given
        common.initParams(new ArrayList<>(Arrays.asList("--appclassloader", "system", "--resizableDevice", "360", "640",
                "--propertiesjad", "McVenture.jad", midletClass)),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true); // runs startApp on this thread
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass))
            throw new IllegalStateException("MIDlet did not start: " + midletClass);
        sync(); // Display.setCurrent takes effect on the event thread
    }

    public MIDlet midlet() { return midlet; }
    /** False once the MIDlet has called notifyDestroyed (the emulator then shows its launcher) or stop() ran. */
    public boolean running() { return !stopped && MIDletBridge.getCurrentMIDlet() == midlet; }

    /** The Displayable shown now (null after quit). */
    public Displayable current() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        DisplayAccess d = c == null || c.getMIDletAccess() == null ? null : c.getMIDletAccess().getDisplayAccess();
        return d == null ? null : d.getCurrent();
    }

    /** Presses and releases a key: MIDP key code, e.g. Canvas.KEY_NUM5, -1..-4 arrows, -5 fire, -6/-7 soft keys. */
    public void key(int keyCode) {
        keyDown(keyCode);
        keyUp(keyCode);
        sleep(120); // the emulator delivers keyReleased 50 ms late
        sync();
    }

    public void keyDown(int keyCode) { input().buttonPressed(button(keyCode), '\0'); }
    public void keyUp(int keyCode) { input().buttonReleased(button(keyCode), '\0'); }
    public void press(int x, int y) { input().pointerPressed(x, y); }
    public void move(int x, int y) { input().pointerDragged(x, y); }
    public void release(int x, int y) { input().pointerReleased(x, y); }
    public void tap(int x, int y) { press(x, y); release(x, y); sync(); }

    /** Press at (x0,y0), drag in 4 steps to (x1,y1), release there. */
    public void drag(int x0, int y0, int x1, int y1) {
        press(x0, y0);
        for (int i = 1; i <= 4; i++, sleep(30)) move(x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        release(x1, y1);
        sync();
    }

    /** Makes the screen w x h and calls sizeChanged (on the event thread), as a resized emulator window does. */
    public void resize(int w, int h) {
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayRectangle(new Rectangle(0, 0, w, h));
        Object screen = DeviceImpl.getEmulatorContext().getDisplayComponent(); // next paint at the new size:
        unchecked(() -> { find(screen.getClass(), "displayImage").set(screen, null); return null; });
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        Display.getDisplay(midlet).callSerially(access::sizeChanged);
        sync();
    }

    /** Waits (at most 5 s) until the events queued so far (input, repaints, callSerially) have run. */
    public void sync() {
        if (!running()) return;
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        quietly(() -> done.await(5, TimeUnit.SECONDS));
    }

    /** Polls cond every 20 ms; throws AssertionError naming what after timeoutMs. */
    public void waitFor(String what, long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            sleep(20);
        }
    }

    /** Waits until the current Displayable's int field name equals value. */
    public void waitForInt(String name, int value, long timeoutMs) {
        waitFor(name + " == " + value, timeoutMs, () -> current() != null && intField(name) == value);
    }

    /** A (private) field of the current Displayable, e.g. field("screenState"). */
    public Object field(String name) {
        Displayable d = current();
        if (d == null) throw new IllegalStateException("no current Displayable");
        return get(d, name);
    }
    public int intField(String name) { return ((Number) field(name)).intValue(); }
    /** Sets a (private) field of the current Displayable, e.g. to put a clock forward. */
    public void setField(String name, Object value) {
        Displayable d = current();
        unchecked(() -> { find(d.getClass(), name).set(d, value); return null; });
    }

    /** Destroys the MIDlet as the emulator does on exit, then ends threads it left running (after 2 s). */
    public void stop() {
        if (stopped) return;
        stopped = true;
        MIDlet cur = MIDletBridge.getCurrentMIDlet(); // ours, or the launcher shown after notifyDestroyed
        if (cur != null) unchecked(() -> { MIDletBridge.getMIDletAccess(cur).destroyApp(true); return null; });
        input().dispose();
        ((Timer) get(input(), "keyReleasedDelayTimer")).cancel();
        long end = System.currentTimeMillis() + 2000;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (threadsBefore.contains(t) || t.isDaemon() || t == Thread.currentThread()) continue;
            quietly(() -> t.join(Math.max(1, end - System.currentTimeMillis())));
            if (t.isAlive()) t.stop(); // a MIDlet loop that ignored destroyApp
            quietly(() -> t.join(1000));
        }
    }

    private static J2SEInputMethod input() { return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod(); }
    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons())
            if (((J2SEButton) b).getKeyCode() == keyCode) return (J2SEButton) b;
        throw new IllegalArgumentException("no device button with key code " + keyCode);
    }

    private interface Blocking { void run() throws InterruptedException; }
    private interface Checked { Object run() throws Exception; }
    private static void quietly(Blocking b) {
        try {
            b.run();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Object unchecked(Checked r) {
        try {
            return r.run();
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
        }
    }

    private static void sleep(long ms) { quietly(() -> Thread.sleep(ms)); }
    private static Object get(Object o, String name) { return unchecked(() -> find(o.getClass(), name).get(o)); }

    private static Field find(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new NoSuchFieldException(name);
    }
}
