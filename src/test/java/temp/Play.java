package temp;

import static org.junit.Assert.*;

import java.util.*;
import java.util.List;
import javax.microedition.lcdui.*;

/** Moves shared by MenuTest, SettingsTest and PhoneEventsTest. */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    private Play() {}

    /** Starts the program on a clean record store (in English, whatever an earlier test of this JVM chose). */
    static Emulator start() {
        SharedState.language = 0;
        return Emulator.start("temp.McVenture");
    }

    /** Skips the splash with FIRE; returns the screen then shown: 4 (language, first run) or 5 (music). */
    static int pastSplash(Emulator e) {
        e.waitForInt("screenState", 1, 10000);
        e.key(FIRE);
        e.waitFor("language or music screen", 20000, () -> state(e) == 4 || state(e) == 5);
        return state(e);
    }

    /** A clean start to the main menu: language entry chosen on the first run, music answered. */
    static Emulator atMenu(int language, boolean music) {
        Emulator e = start();
        pastSplash(e);
        for (int i = 0; i < language; i++) e.key(DOWN);
        e.key(FIRE);
        e.waitForInt("screenState", 5, 5000);
        if (music) e.key(DOWN);
        e.key(FIRE);
        e.waitForInt("screenState", 6, 5000);
        return e;
    }

    static int state(Emulator e) { return e.intField("screenState"); }
    static Preferences pref(Emulator e) { return ((McVenture) e.midlet()).pref; }
    static void keys(Emulator e, int... codes) { for (int c : codes) e.key(c); }
    static void expect(Emulator e, String field, int value) { assertEquals(field, value, e.intField(field)); }

    /** From the first entry down to index, FIRE, and screen next shows. */
    static void choose(Emulator e, int index, int next) {
        for (int i = 0; i < index; i++) e.key(DOWN);
        e.key(FIRE);
        e.waitForInt("screenState", next, 5000);
    }

    /** Label ids (BitmapFont.strings) of the left and right soft keys, -1 for none. */
    static List<Integer> softKeys(Emulator e) {
        Vector<?> labels = (Vector<?>) e.field("labels");
        int l = e.intField("leftSoftKey"), r = e.intField("rightSoftKey");
        return Arrays.asList(l < 0 ? -1 : (Integer) labels.get(l), r < 0 ? -1 : (Integer) labels.get(r));
    }

    /** The strings one paint of the canvas draws (on the event thread, as the platform paints). */
    static List<String> drawn(Emulator e) { return drawn(e, new ArrayList<>()); }

    /** As drawn(e); at gets the top left (x, y) of each string. */
    static List<String> drawn(Emulator e, List<int[]> at) {
        List<String> out = new ArrayList<>();
        Graphics g = new Graphics() {
            public void drawString(String s, int x, int y, int a) { out.add(s); at.add(new int[] {x, y}); }
            public void setClip(int x, int y, int w, int h) {}
            public void setColor(int c) {}
            public void setColor(int r, int g, int b) {}
            public void setFont(Font f) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void drawRect(int x, int y, int w, int h) {}
            public void drawLine(int x, int y, int x2, int y2) {}
            public void drawImage(Image i, int x, int y, int a) {}
        };
        GameCanvas c = (GameCanvas) e.current();
        Display.getDisplay(e.midlet()).callSerially(() -> c.paint(g));
        e.sync(); // runs after the paint
        return out;
    }

    /** Taps the top left of entry i's label, where a paint draws it on the list shown. */
    static void tapEntry(Emulator e, int i) {
        List<int[]> at = new ArrayList<>();
        int[] p = at.get(drawn(e, at).lastIndexOf(BitmapFont.strings[((int[]) e.field("menuIds"))[i]]));
        e.tap(p[0], p[1]);
    }

    /** Main menu → play → level select → level 1, not timed; waits for the level. */
    static void playLevelOne(Emulator e) {
        choose(e, 0, 22);
        choose(e, 1, 23);
        keys(e, DOWN, LEFT, FIRE, FIRE);
        e.waitForInt("screenState", 14, 10000);
    }

    /** Taps an object still to find, the map dragged first if it is off screen. */
    static void findOne(Emulator e) {
        LevelPlay.tapObject(e, LevelPlay.object(e, LevelPlay.hiddenObject(e)));
    }

    static void findAll(Emulator e) {
        for (int taps = 0; !((Vector<?>) e.field("hiddenIds")).isEmpty(); taps++) {
            assertTrue("all found in 40 taps", taps < 40);
            findOne(e);
        }
    }

    /** Presses at (x, y) for 0.8 s. */
    static void hold(Emulator e, int x, int y) {
        e.press(x, y);
        sleep(800);
        e.release(x, y);
        e.sync();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException x) {
            Thread.currentThread().interrupt();
        }
    }

    static Object get(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException(x);
        }
    }
}
