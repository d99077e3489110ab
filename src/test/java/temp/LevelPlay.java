package temp;

import java.lang.reflect.Method;
import java.util.*;
import javax.microedition.lcdui.Canvas;

/** Plays McVenture as a user for StoryTest and LevelTest: menus, level select, stories, the map. */
final class LevelPlay {
    static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
            RIGHT = Canvas.KEY_NUM6, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private LevelPlay() {}

    /** First run (StartTest's path: splash, English, music off) up to the main menu. */
    static Emulator start() {
        Emulator e = Emulator.start("temp.McVenture");
        to(e, 1, FIRE);
        to(e, 4, FIRE);
        to(e, 5, FIRE);
        to(e, 6);
        return e;
    }

    /** Restarts the program: splash, music (the language is kept), main menu. */
    static Emulator restart(Emulator old) {
        Emulator e = old.restart();
        to(e, 1, FIRE);
        to(e, 5, FIRE);
        to(e, 6);
        return e;
    }

    /** Waits (20 s at most) for screen `step`, then presses keys. */
    static void to(Emulator e, int step, int... keys) {
        e.waitForInt("screenState", step, 20000);
        for (int k : keys) e.key(k);
    }

    static Preferences pref(Emulator e) { return ((McVenture) e.midlet()).pref; }
    static int state(Emulator e) { return e.intField("screenState"); }
    /** Waits (3 s at most) for the level's clock to show `regex`. */
    static void clock(Emulator e, String regex) {
        e.waitFor("the clock to show " + regex, 3000, () -> ((String) e.field("timerText")).matches(regex));
    }

    /** Main menu → Play → Choose a level → level (an unlocked one), timed or not → Start. */
    static void chooseLevel(Emulator e, int level, boolean timed) {
        to(e, 6, FIRE);
        to(e, 22, DOWN, FIRE);
        to(e, 23);
        int[] values = (int[]) e.field("levelSelectChoices"), counts = (int[]) e.field("optionCounts");
        for (int i = values[0]; i != level - 1; i = (i + 1) % counts[0]) e.key(RIGHT);
        e.key(DOWN);
        if (timed != (values[1] == 1)) e.key(RIGHT);
        to(e, 23, DOWN, FIRE);
        to(e, level == 6 ? 25 : 14);
    }

    /** Main menu → Play → Story (none saved) → timed or not → Start → intro pages → level title (until = 18), or
     *  on through the dialogue to level 1 (until = 14). Returns the intro's pages. */
    static List<Object> newStory(Emulator e, boolean timed, int until) {
        to(e, 6, FIRE);
        to(e, 22, FIRE);
        to(e, 13);
        if (timed != (((int[]) e.field("newStoryChoices"))[0] == 1)) e.key(RIGHT);
        e.key(DOWN);
        e.key(FIRE);
        to(e, 17);
        List<Object> intro = pageThrough(e, 17);
        to(e, 18);
        if (until == 14) {
            e.key(FIRE);
            to(e, 19);
            pageThrough(e, 19);
            to(e, 14);
        }
        return intro;
    }

    /** Presses FIRE until the screen is no longer `step`; returns the texts shown, in order. */
    static List<Object> pageThrough(Emulator e, int step) {
        List<Object> pages = new ArrayList<>();
        for (int n = 0; state(e) == step; n++) {
            if (n > 60) throw new AssertionError("screen " + step + " does not end");
            if (!pages.contains(e.field("currentText"))) pages.add(e.field("currentText"));
            e.key(FIRE);
        }
        return pages;
    }

    /** In a level: left soft key (in-game menu) → Menu → Yes: the main menu. */
    static void quitLevel(Emulator e) {
        e.key(LEFT_SOFT);
        menuEntry(e, 3);
        e.key(FIRE);
        e.key(DOWN);
        e.key(FIRE);
        to(e, 6);
    }

    /** Moves the highlight of the in-game menu (resume, music, restart, menu) to entry n. */
    static void menuEntry(Emulator e, int n) {
        while (e.intField("selectedIndex") != n) e.key(DOWN);
    }

    static int[] object(Emulator e, int i) { return (int[]) ((Vector<?>) e.field("objects")).elementAt(i); }
    /** Objects still on the map (found ones leave objects on screen 14). */
    static int live(Emulator e) { return e.intField("objectCount") - e.intField("foundCount"); }

    /** Index of the first object on the map whose id is a hidden one (screen 14). */
    static int hiddenObject(Emulator e) {
        Vector<?> ids = (Vector<?>) e.field("hiddenIds");
        for (int i = 0; i < live(e); i++) if (ids.contains(object(e, i)[6])) return i;
        throw new AssertionError("no hidden object left on the map");
    }

    /** Taps every hidden object left (screen 14) until the level is complete. */
    static void findAll(Emulator e) {
        for (int n = 0; n < 25 && ((Vector<?>) e.field("hiddenIds")).size() > 0; n++) tapObject(e, object(e, hiddenObject(e)));
    }

    /** Taps the middle of object o on the map (screen 14), or of its copy in the lower half (screen 25), first
     *  dragging the map until it shows there. */
    static void tapObject(Emulator e, int[] o) {
        boolean lower = state(e) == 25;
        int h = (e.intField("screenHeight") - e.intField("topBarHeight") - e.intField("bottomBarHeight")) / (lower ? 2 : 1);
        int top = lower ? h : 0, mx = o[4] + o[2] / 2, my = o[5] + o[3] / 2;
        for (int n = 0; n < 8; n++) {
            int sx = mx + e.intField("offsetX"), sy = my + e.intField("offsetY") + top;
            if (sx >= 10 && sx <= 350 && sy >= top + 10 && sy <= top + h - 10) {
                e.tap(sx, sy);
                return;
            }
            int dx = Math.max(-100, Math.min(100, 180 - sx)), dy = lower ? Math.max(-80, Math.min(80, top + h / 2 - sy)) : 0;
            e.drag(180 - dx / 2, top + h / 2 - dy / 2, 180 + dx / 2, top + h / 2 + dy / 2);
        }
        throw new AssertionError("object at " + mx + "," + my + " cannot be scrolled into view");
    }

    /** Holds 6 or 4, then 8 or 2, until the search cursor (map point `center`) is on o, as a player watching it. */
    static void cursorTo(Emulator e, int[] o) {
        for (int axis = 0; axis < 2; axis++) {
            final int a = axis, lo = o[4 + a] + 2, hi = o[4 + a] + o[2 + a] - 2, mid = (lo + hi) / 2;
            for (int n = 0; n < 10; n++) {
                int c = ((int[]) e.field("mapCursor"))[a];
                if (c >= lo && c <= hi) break;
                final boolean up = c < mid;
                int key = a == 0 ? (up ? RIGHT : LEFT) : (up ? DOWN : UP);
                e.keyDown(key);
                e.waitFor("the cursor", 10000, () -> up == ((int[]) e.field("mapCursor"))[a] >= mid - (up ? 8 : -8));
                e.keyUp(key);
                Play.sleep(150); // the release arrives 50 ms late
            }
        }
    }

    /** Calls a private method of the canvas, with int arguments. */
    static Object call(Emulator e, String name, Integer... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, int.class);
            Method m = GameCanvas.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(e.current(), (Object[]) args);
        } catch (ReflectiveOperationException x) {
            throw new IllegalStateException(x.getCause() != null ? x.getCause() : x);
        }
    }
}
