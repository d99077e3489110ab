package temp;

import static org.junit.Assert.*;
import static temp.Play.*;

import java.util.*;
import org.junit.Test;
import org.microemu.app.ui.Message;

/** Jobs 11, 12, 14, 15 (best times, help and about, quit, more games); menu wrap-around; soft keys per screen. */
public class MenuTest {
    static final int K2 = 50, K8 = 56;

    @Test
    public void bestTimesShowATimeOrUnknownPerLevel() {
        Emulator e = atMenu(0, false);
        try {
            playLevelOne(e);
            findAll(e);
            e.waitForInt("screenState", 6, 15000); // a chosen level ends on the main menu
            Preferences p = pref(e);
            assertTrue(p.bestTimeSet[0]);
            p.bestTimes[6] = 20 * 60000 + 5000; // a slow untimed run of level 7
            p.bestTimeSet[6] = true;
            choose(e, 1, 11);
            List<String> d = drawn(e), expected = new ArrayList<>();
            for (int i = 0; i < 7; i++)
                expected.addAll(Arrays.asList(BitmapFont.strings[57 + i], i == 6 ? "20:05" : i > 0 ? "??:??"
                        : String.format("%02d:%02d", p.bestTimes[0] / 60000, p.bestTimes[0] / 1000 % 60)));
            int at = d.indexOf(BitmapFont.strings[57]);
            assertEquals(expected, d.subList(at, at + 14));
            assertEquals(Arrays.asList(12, -1), softKeys(e)); // Menu
            e.tap(20, 635); // on the left soft key
            expect(e, "screenState", 6);
        } finally {
            e.stop();
        }
    }

    @Test
    public void helpAndAboutScrollByKeysHeldKeysAndTouch() {
        Emulator e = atMenu(0, false);
        try {
            choose(e, 3, 9);
            int a = e.intField("scrollLines"), last = a - e.intField("scrollVisible") + 1;
            assertTrue("help longer than the page", last >= 6);
            e.key(K2); // at the top already
            expect(e, "scrollFirst", 1);
            holdDown(e, last);
            e.key(K8); // never past the last line
            expect(e, "scrollFirst", last);
            expect(e, "scrollLast", a);
            // the scroll bar on the right: up arrow, thumb dragged to the top, track under the thumb, down arrow
            int x = 350, top = 90 + 30 + 3, h = e.intField("scrollBoxHeight"); // title, header, pad; arrows 32 high
            hold(e, x, top + 16);
            assertTrue(e.intField("scrollFirst") < last);
            int thumb = top + 32 + (h - 70) * ((e.intField("scrollFirst") - 1) * 100 / last) / 100 + 5;
            e.press(x, thumb);
            e.move(x, thumb - 20);
            sleep(400);
            e.move(x, top + 33);
            sleep(600);
            e.release(x, top + 33);
            e.sync();
            expect(e, "scrollFirst", 1);
            hold(e, x, top + 32 + Math.max(1, (h - 70) / last) + 20);
            int c = e.intField("scrollFirst");
            assertTrue(c > 1);
            e.drag(100, 300, 100, 230); // the text follows the finger
            expect(e, "scrollFirst", c + 4);
            e.drag(100, 230, 100, 300);
            expect(e, "scrollFirst", c);
            hold(e, x, top + h - 16);
            assertTrue(e.intField("scrollFirst") > c);
            e.key(SOFT_R); // page 2: a held key repeats too
            expect(e, "screenState", 15);
            e.keyDown(K8);
            e.waitFor("page 2: the held key repeating", 2500, () -> e.intField("scrollFirst") > 2);
            e.keyUp(K8);
            e.key(SOFT_L);
            choose(e, 4, 8);
            e.key(K8);
            expect(e, "scrollFirst", 2);
            e.key(SOFT_L);
            expect(e, "screenState", 6);
        } finally {
            e.stop();
        }
    }

    /** Holds 8 at the top: one line at once, no more in the first second, then a line a tick (40 ms) to the end. */
    static void holdDown(Emulator e, int last) {
        e.keyDown(K8);
        e.sync();
        expect(e, "scrollFirst", 2);
        sleep(600);
        expect(e, "scrollFirst", 2);
        e.waitFor("screen " + state(e) + ": the held key repeating to the end", 2500, () -> e.intField("scrollFirst") == last);
        e.keyUp(K8);
        sleep(150);
        e.sync();
    }

    @Test
    public void quitAsksThenEndsTheProgram() {
        Emulator e = atMenu(0, false);
        try {
            choose(e, 6, 7);
            e.key(FIRE); // No
            expect(e, "screenState", 6);
            choose(e, 6, 7);
            keys(e, DOWN, FIRE); // Yes
            e.waitFor("the MIDlet ends", 5000, () -> !e.running());
        } finally {
            e.stop();
        }
    }

    @Test
    public void moreGamesAsksThePlatformToOpenTheJadUrl() {
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        Message.addListener((level, title, text, t) -> messages.add(text));
        Emulator e = atMenu(0, false);
        try {
            assertArrayEquals(new int[] {13, 56, 15, 16, 17, 36, 18}, (int[]) e.field("menuIds"));
            choose(e, 5, 6);
            // MicroEmulator's headless host answers platformRequest by reporting the URL; it opens nothing
            e.waitFor("platformRequest", 3000, () -> messages.stream().anyMatch(m -> m.endsWith(" http://localhost/")));
            assertTrue(e.running());
        } finally {
            e.stop();
        }
    }

    @Test
    public void menusWrapAroundBothWays() {
        Emulator e = atMenu(0, false);
        try {
            keys(e, UP, FIRE); // first entry → last: quit
            expect(e, "screenState", 7);
            e.key(UP); // No → Yes
            expect(e, "selectedIndex", 1);
            keys(e, SOFT_L, UP, DOWN, FIRE); // last entry → first: play
            expect(e, "screenState", 22);
            keys(e, UP, FIRE); // story → level select
            expect(e, "screenState", 23);
            e.key(UP);
            expect(e, "selectedIndex", 2);
            keys(e, SOFT_L, SOFT_L);
            choose(e, 2, 10);
            keys(e, UP, FIRE); // music → erase progress
            expect(e, "screenState", 16);
        } finally {
            e.stop();
        }
    }

    @Test
    public void softKeysAreLabelledAndActPerScreen() {
        Emulator e = start();
        try {
            assertEquals(4, pastSplash(e));
            assertEquals(Arrays.asList(-1, 10), softKeys(e)); // first run: OK only
            e.key(SOFT_R);
            expect(e, "screenState", 5);
            assertEquals(Arrays.asList(-1, 10), softKeys(e));
            e.key(SOFT_R);
            // screen, entry of the main menu (-1: shown already), left and right label, screen after the left key
            int[][] screens = {{6, -1, 18, 10, 7}, {7, -1, 11, 10, 6}, {22, 0, 11, 10, 6}, {10, 2, 12, 10, 6},
                {11, 1, 12, -1, 6}, {9, 3, 12, 27, 6}, {8, 4, 12, -1, 6}};
            for (int[] s : screens) {
                if (s[1] >= 0) choose(e, s[1], s[0]);
                assertEquals("screen " + s[0], Arrays.asList(s[2], s[3]), softKeys(e));
                e.key(SOFT_L);
                assertEquals("left key on " + s[0], s[4], state(e));
            }
            e.key(SOFT_R); // OK on the menu: play
            choose(e, 1, 23);
            assertEquals(Arrays.asList(11, 10), softKeys(e));
            e.key(SOFT_L);
            choose(e, 0, 13); // nothing saved: the new-story options
            assertEquals(Arrays.asList(11, 10), softKeys(e));
            keys(e, SOFT_L, SOFT_L);
            choose(e, 2, 10);
            for (int[] s : new int[][] {{0, 5}, {1, 4}, {2, 16}}) {
                choose(e, s[0], s[1]);
                assertEquals("screen " + s[1], Arrays.asList(11, 10), softKeys(e)); // Back, OK
                e.key(SOFT_L);
                expect(e, "screenState", 10);
            }
            e.key(SOFT_L);
            choose(e, 3, 9);
            e.key(SOFT_R); // Page 2, then Page 1
            assertEquals(Arrays.asList(12, 28), softKeys(e));
            e.key(SOFT_R);
            expect(e, "screenState", 9);
            e.key(SOFT_L);
            playLevelOne(e);
            assertEquals(Arrays.asList(12, 48), softKeys(e)); // Menu, Hint
            e.key(SOFT_L);
            assertTrue((Boolean) e.field("paused")); // the in-game menu
            assertEquals(Arrays.asList(11, 10), softKeys(e));
            e.key(SOFT_L); // back to the search
            assertEquals(Arrays.asList(12, 48), softKeys(e));
        } finally {
            e.stop();
        }
    }
}
