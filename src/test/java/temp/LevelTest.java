package temp;

import static org.junit.Assert.*;
import static temp.LevelPlay.*;
import static temp.Play.sleep;

import java.util.*;
import java.util.regex.*;
import java.util.stream.IntStream;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Jobs 5, 7, 8 and 10 (a level, level 6, timed mode, level select) and the rules they rest on: the end of a level,
 *  the pick of hidden objects, finding by point, the pages of names, best times and the time limit. */
public class LevelTest {
    private static Vector<?> vector(Emulator e, String name) { return (Vector<?>) e.field(name); }
    private static String names(Emulator e) { return e.field("namesText").toString(); }
    private static String label(Emulator e, int id) { return ((String[]) e.field("objectNames"))[id - 1]; }
    private static void forward(Emulator e, long ms) { e.setField("startTime", (Long) e.field("startTime") - ms); }
    private static boolean contains(int[] o, int x, int y) { return o[4] <= x && x <= o[4] + o[2] && o[5] <= y && y <= o[5] + o[3]; }

    /** Names listed, "namexN" counting N. */
    private static int count(String names) {
        int n = 0;
        for (String s : names.split("\\|")) {
            Matcher m = Pattern.compile("x(\\d+)$").matcher(s);
            n += s.isEmpty() ? 0 : m.find() ? Integer.parseInt(m.group(1)) : 1;
        }
        return n;
    }

    private static void assertFound(Emulator e, int[] o, int left) {
        assertFalse(vector(e, "objects").contains(o));
        assertEquals(left, vector(e, "hiddenIds").size());
        assertEquals(left, count(names(e))); // its name left the list
        assertTrue(middle(e, o, "findX", "findY")); // the burst
    }

    /** Fields x and y hold the middle of object o. */
    private static boolean middle(Emulator e, int[] o, String x, String y) {
        return e.intField(x) == o[4] + o[2] / 2 && e.intField(y) == o[5] + o[3] / 2;
    }

    /** Job 5: 12 names; the cursor (held keys, FIRE) and a tap find objects; hints; the timer; the in-game menu. */
    @Test
    public void levelIsPlayedWithCursorTapHintsTimerAndMenu() {
        Emulator e = start();
        try {
            chooseLevel(e, 1, false);
            assertEquals(12, count(names(e)));
            clock(e, "00:0\\d");
            int[] o = object(e, 1); // the magnifier, id 6, always hidden on level 1
            cursorTo(e, o);
            e.key(FIRE);
            assertFound(e, o, 11);
            o = object(e, hiddenObject(e));
            tapObject(e, o);
            assertFound(e, o, 10);

            e.key(RIGHT_SOFT); // hint: a burst on a hidden object
            assertEquals(1, e.intField("hintCount"));
            assertTrue(IntStream.range(0, live(e)).anyMatch(i -> middle(e, object(e, i), "hintX", "hintY")
                    && vector(e, "hiddenIds").contains(object(e, i)[6])));
            e.key(RIGHT_SOFT); // one at a time
            assertEquals(1, e.intField("hintCount"));
            e.setField("hintShown", false); // as when it has faded
            e.key(Canvas.KEY_POUND);
            assertEquals(2, e.intField("hintCount"));
            e.setField("hintShown", false);
            e.setField("hintCount", 12);
            e.key(Canvas.KEY_POUND); // 12 at most
            assertEquals(12, e.intField("hintCount"));

            forward(e, 6 * 60000); // the clock counts up, with no time limit
            clock(e, "06:0\\d");
            assertEquals(14, state(e));

            e.key(LEFT_SOFT); // in-game menu: the clock stops
            assertTrue((Boolean) e.field("paused"));
            long t = (Long) e.field("playTime"); // the time played
            sleep(400);
            assertEquals(t, (Long) e.field("playTime"), 50);
            menuEntry(e, 1);
            e.key(RIGHT); // music on
            assertTrue(pref(e).musicOn);
            e.key(LEFT); // and off
            assertFalse(pref(e).musicOn);
            menuEntry(e, 2);
            e.key(FIRE); // restart?
            assertTrue((Boolean) e.field("restartAsked"));
            e.key(FIRE); // no
            assertFalse((Boolean) e.field("restartAsked"));
            assertEquals(10, vector(e, "hiddenIds").size());
            menuEntry(e, 2);
            e.key(FIRE);
            e.key(DOWN);
            e.key(FIRE); // yes: the level starts again
            e.waitFor("the level again", 5000, () -> state(e) == 14 && e.intField("foundCount") == 0 && !(Boolean) e.field("paused"));
            assertEquals(12, vector(e, "hiddenIds").size());
            e.key(LEFT_SOFT);
            menuEntry(e, 0);
            e.key(FIRE); // resume
            assertFalse((Boolean) e.field("paused"));
            quitLevel(e); // menu, yes: the main menu
            assertTrue(pref(e).exitedGame);
        } finally {
            e.stop();
        }
    }

    /** Job 7: level 6 (screen 25, here in the story) is won by tapping, in the lower half, the 6 objects the upper
     *  half lacks; a hint shows one of them. */
    @Test
    public void levelSixIsWonInTheLowerHalf() {
        Emulator e = start();
        try {
            newStory(e, false, 18);
            pref(e).level = SharedState.level = 6; // as if levels 1 to 5 had been played
            e.key(FIRE);
            to(e, 19);
            pageThrough(e, 19);
            to(e, 25);
            List<Integer> missing = new ArrayList<>((Vector<Integer>) e.field("missingAbove"));
            assertEquals(6, missing.size());
            assertEquals("", names(e));
            e.key(RIGHT_SOFT); // hint
            assertTrue(missing.stream().anyMatch(m -> middle(e, object(e, m), "hintX", "hintY")));
            for (int i = 0; i < live(e); i++) { // an object both halves show: not found
                int[] s = object(e, i);
                if (!missing.contains(i) && missing.stream().noneMatch(m -> contains(object(e, m), s[4] + s[2] / 2, s[5] + s[3] / 2))) {
                    tapObject(e, s);
                    break;
                }
            }
            assertEquals(6, vector(e, "missingAbove").size());
            for (int n = 0; n < 6; n++) {
                int[] o = object(e, missing.get(n));
                tapObject(e, o);
                assertEquals(5 - n, vector(e, "missingAbove").size());
                assertTrue(names(e).contains(label(e, o[6]))); // listed once found
            }
            to(e, 20); // fireworks, then level 7
            assertTrue(pref(e).bestTimeSet[5]);
            assertEquals(7, SharedState.level);
        } finally {
            e.stop();
        }
    }

    /** Job 8: in timed mode the clock counts 5 minutes down (not while paused); at 0 "time's up": retry or menu. */
    @Test
    public void timedLevelEndsWhenTheFiveMinutesAreOver() {
        Emulator e = start();
        try {
            chooseLevel(e, 1, true);
            clock(e, "0(5:00|4:5\\d)");
            forward(e, 60000);
            clock(e, "0(4:00|3:5\\d)");
            e.key(LEFT_SOFT); // paused: no time's up
            forward(e, 4 * 60000 + 1000);
            sleep(300);
            assertEquals(14, state(e));
            e.key(FIRE); // resume
            to(e, 24, DOWN, FIRE); // time's up: retry
            to(e, 14);
            clock(e, "0(5:00|4:5\\d)");
            assertEquals(12, vector(e, "hiddenIds").size());
            forward(e, 5 * 60000 + 1000);
            to(e, 24, FIRE); // menu
            to(e, 6);
        } finally {
            e.stop();
        }
    }

    /** Job 10: level select offers the unlocked levels and the timed option, plays one, then the main menu. */
    @Test
    public void levelSelectPlaysAnUnlockedLevelThenReturnsToTheMenu() {
        Emulator e = start();
        try {
            to(e, 6, FIRE);
            to(e, 22, DOWN, FIRE);
            to(e, 23, RIGHT);
            assertEquals(0, ((int[]) e.field("levelSelectChoices"))[0]); // level 1 alone is unlocked
            to(e, 23, LEFT_SOFT);
            to(e, 22, LEFT_SOFT);
            to(e, 6);
            pref(e).unlockedLevels = 3; // as if the story had reached level 3
            chooseLevel(e, 3, false);
            assertEquals(1, SharedState.playMode);
            assertFalse(SharedState.timedMode);
            assertEquals(20, e.intField("objectCount")); // level 3's objects
            findAll(e);
            to(e, 6);
            assertTrue(pref(e).bestTimeSet[2]);
            assertEquals(1, pref(e).level); // the story has not moved
        } finally {
            e.stop();
        }
    }

    /** Rules: a level ends when all its objects are found, not because the level before was left (in-game menu →
     *  menu) while its end was being shown; at its end no hint is given. */
    @Test
    public void levelLeftAtItsEndDoesNotEndTheNextOne() {
        Emulator e = start();
        try {
            chooseLevel(e, 1, false);
            findAll(e);
            e.key(RIGHT_SOFT); // hint, during "Bravo!"
            assertEquals(0, e.intField("hintCount"));
            quitLevel(e); // at once, during "Bravo!"
            chooseLevel(e, 1, false);
            sleep(3000);
            assertEquals(14, state(e));
            assertEquals(12, vector(e, "hiddenIds").size());
        } finally {
            e.stop();
        }
    }

    /** Rule (keyReleased): releasing a direction key stops its own direction only, not the one held with it. */
    @Test
    public void releasedKeyStopsItsOwnDirection() {
        Emulator e = start();
        try {
            chooseLevel(e, 1, false);
            e.keyDown(Play.LEFT); // the arrow keys
            e.keyDown(Play.RIGHT); // now the cursor moves right
            e.keyUp(Play.LEFT);
            sleep(150); // the release arrives 50 ms late
            int x = ((int[]) e.field("mapCursor"))[0];
            e.waitFor("the cursor to go on right", 3000, () -> ((int[]) e.field("mapCursor"))[0] > x);
            e.keyUp(Play.RIGHT);
        } finally {
            e.stop();
        }
    }

    /** Rule (loadLevel): the last object line of a level file may end without a line feed. */
    @Test(timeout = 20000)
    public void levelFileEndsWithoutALineFeed() {
        Emulator e = start();
        try {
            e.setField("objects", new Vector<>());
            assertEquals(1, call(e, "loadLevel", 8)); // test data: "1", then "0,0,10,10,5,5,1" and no line feed
            assertEquals("[0, 0, 10, 10, 5, 5, 1]", Arrays.toString(object(e, 0)));
        } finally {
            e.stop();
        }
    }

    /** Rule (pickHiddenObjects): distinct objects hidden, 12 of them; level 1 always id 6; level 5 its 6/3/10 list,
     *  named "namexN"; level 6 six distinct objects, sorted. Drawn again and again, as the pick is random. */
    @Test
    public void hiddenObjectsArePickedByEachLevelsRule() {
        Emulator e = start();
        try {
            pref(e).unlockedLevels = 7;
            for (int level : new int[] {1, 5, 6, 7}) {
                chooseLevel(e, level, false);
                List<Integer> ids = new ArrayList<>();
                for (int i = 0; i < live(e); i++) ids.add(object(e, i)[6]);
                for (int n = 0; n < 100; n++) {
                    if (level == 6) {
                        List<Integer> l = new ArrayList<>((Vector<Integer>) e.field("missingAbove"));
                        assertEquals(6, l.size());
                        for (int k = 0; k < 6; k++) assertTrue(l.get(k) < live(e) && (k == 0 || l.get(k - 1) < l.get(k)));
                    } else {
                        List<Integer> l = new ArrayList<>((Vector<Integer>) e.field("hiddenIds"));
                        assertEquals(level == 5 ? 19 : 12, l.size());
                        for (int id : l) assertTrue(Collections.frequency(l, id) <= Collections.frequency(ids, id));
                        if (level == 1) assertEquals(6, (int) l.get(0));
                        if (level == 5) assertEquals("[133, 133, 133, 133, 133, 133, 134, 134, 134, "
                                + "135, 135, 135, 135, 135, 135, 135, 135, 135, 135]", l.toString());
                        e.setField("hiddenIds", new Vector<>());
                    }
                    call(e, "pickHiddenObjects");
                }
                if (level == 5) assertEquals(label(e, 133) + "x6|" + label(e, 134) + "x3|" + label(e, 135) + "x10|", names(e));
                quitLevel(e);
            }
        } finally {
            e.stop();
        }
    }

    /** Rules (pickObjectAt, buildObjectNames): a tap finds only a hidden object, and the map's images follow their
     *  objects; names show 12 a page, key 0 (or a tap between the soft keys) the next ones. */
    @Test
    public void findingByPointAndPagesOfNames() {
        Emulator e = start();
        try {
            chooseLevel(e, 1, false);
            for (int i = 0; i < live(e); i++) { // an object that is not hidden, alone under its middle
                int[] o = object(e, i);
                boolean alone = true;
                for (int k = 0; k < live(e); k++) alone &= k == i || !contains(object(e, k), o[4] + o[2] / 2, o[5] + o[3] / 2);
                if (alone && !vector(e, "hiddenIds").contains(o[6])) {
                    tapObject(e, o);
                    break;
                }
            }
            assertEquals(0, e.intField("foundCount"));
            assertEquals(18, vector(e, "objects").size());
            tapObject(e, object(e, hiddenObject(e)));
            assertEquals(1, e.intField("foundCount"));
            String[] images = ((String[][]) e.field("poolImageNames"))[0];
            for (int i = 0; i < live(e); i++) assertEquals(String.format("objets/objet_%03d.png", object(e, i)[6]), images[4 + i]);

            e.key(Canvas.KEY_NUM0); // 11 names: one page
            assertEquals(11, count(page(e)));
            Vector<Integer> many = new Vector<>();
            for (int id = 1; id <= 14; id++) many.add(id);
            many.add(1);
            e.setField("hiddenIds", many);
            e.setField("hiddenCount", e.intField("foundCount") + many.size());
            call(e, "buildObjectNames");
            String first = label(e, 1) + "x2|", next = "";
            for (int id = 2; id <= 12; id++) first += label(e, id) + "|";
            for (int id = 7; id <= 14; id++) next += label(e, id) + "|";
            assertEquals(first, page(e));
            e.key(Canvas.KEY_NUM0);
            assertEquals(next, page(e));
            e.tap(180, e.intField("screenHeight") - 5); // between the soft keys: key 0
            assertEquals(first, page(e));
        } finally {
            e.stop();
        }
    }

    /** The names of the page shown. */
    private static String page(Emulator e) {
        short[] offsets = (short[]) e.field("pageOffsets");
        return names(e).substring(offsets[e.intField("firstPage")], offsets[e.intField("lastPage")]);
    }

    /** Rules (recordBestTime, checkTimeout): a level's time is kept if it is the first or faster, in timed mode only under
     *  5 minutes; the time limit passes after 5 minutes. */
    @Test
    public void bestTimeIsKeptWhenFasterAndTheLimitIsFiveMinutes() {
        Emulator e = start();
        try {
            Preferences p = pref(e);
            SharedState.level = 2;
            SharedState.timedMode = false;
            finish(e, 90000);
            assertEquals(90000, p.bestTimes[1], 200);
            finish(e, 120000);
            assertEquals(90000, p.bestTimes[1], 200);
            finish(e, 60000);
            assertEquals(60000, p.bestTimes[1], 200);
            SharedState.timedMode = true;
            p.bestTimeSet[1] = false;
            finish(e, 310000);
            assertFalse(p.bestTimeSet[1]);
            played(e, 299000);
            call(e, "checkTimeout");
            assertEquals(6, state(e));
            played(e, 301000);
            call(e, "checkTimeout");
            assertEquals(24, state(e));
        } finally {
            e.stop();
        }
    }

    private static void played(Emulator e, long ms) { e.setField("levelStart", (Long) e.field("playTime") - ms); }
    private static void finish(Emulator e, long ms) {
        played(e, ms);
        call(e, "recordBestTime");
    }
}
