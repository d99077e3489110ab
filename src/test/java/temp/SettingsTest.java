/*
 * Checks the settings flow against a running emulator: the language chosen on the first run and in
 * the options, the music switch and which tune plays, erasing progress, choosing entries by touch,
 * option values stepping both ways, and the Preferences record saved to and read back from the
 * record store. Navigation goes through the Play helpers, which press keys and wait for
 * screenState to reach the expected screen. Several tests first set fields of the live Preferences
 * from pref(e) so the screens see that state. Expected texts are read from the language files
 * under src/main/resources/lang/5800 with line.
 */
package temp;

import static org.junit.Assert.*;
import static temp.Play.*;

import java.io.IOException;
import java.nio.file.*;
import java.util.Arrays;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Jobs 2, 3, 13, 16 (language, music, options, progress kept); option values; the saved preferences; lists by touch. */
public class SettingsTest {
    @Test
    public void languageSwitchesLabelsTextsAndObjectNames() throws Exception {
        Emulator e = start();
        try {
            assertEquals(4, pastSplash(e));
            // Two DOWN presses from entry 0 pick the third language entry; assertLanguage then
            // compares the loaded tables with the German files.
            keys(e, DOWN, DOWN, FIRE); // Deutsch, on the first run
            e.waitForInt("screenState", 5, 5000);
            assertLanguage(e, "de");
            e.key(FIRE);
            e.waitForInt("screenState", 6, 5000);
            choose(e, 2, 10);
            choose(e, 1, 4); // options → language
            keys(e, DOWN, FIRE); // Français
            expect(e, "screenState", 10);
            assertLanguage(e, "fr");
            assertTrue(drawn(e).containsAll(Arrays.asList(line("labels", "fr", 21), line("labels", "fr", 23))));
        } finally {
            e.stop();
        }
    }

    @Test
    public void musicPlaysOrStopsWithEachSwitch() throws Exception {
        Emulator e = atMenu(0, true);
        try {
            assertTrue(pref(e).musicOn);
            // A loop count of -1 is the MMAPI value for playing the tune over and over.
            assertTune(e, -1); // the loop
            choose(e, 2, 10);
            choose(e, 0, 5);
            e.key(FIRE); // no
            assertFalse(pref(e).musicOn);
            assertNull(e.field("audioPlayer"));
            choose(e, 0, 5);
            keys(e, DOWN, FIRE);
            assertTune(e, -1);
            e.key(SOFT_L);
            playLevelOne(e);
            e.waitFor("silence while searching", 2000, () -> e.field("audioPlayer") == null); // the level's start stops it
            findOne(e);
            assertTune(e, 1); // a find plays the second tune, once
            e.key(SOFT_L); // the in-game menu: the loop again
            assertTune(e, -1);
            // DOWN moves to the music entry of the in-game menu; RIGHT and then LEFT each flip the
            // value, and each flip stops or restarts the player at once.
            keys(e, DOWN, RIGHT); // music: off
            assertFalse(pref(e).musicOn);
            assertNull(e.field("audioPlayer"));
            e.key(LEFT);
            assertTrue(pref(e).musicOn);
            assertTune(e, -1);
        } finally {
            e.stop();
        }
    }

    @Test
    public void optionsEraseProgressOnlyAfterYes() {
        Emulator e = atMenu(0, false);
        try {
            // Set on the live preferences so the erase screen has progress to drop.
            pref(e).inProgress = true; // a story to continue
            choose(e, 2, 10);
            choose(e, 2, 16);
            e.key(FIRE); // No
            expect(e, "screenState", 10);
            assertTrue(pref(e).inProgress);
            choose(e, 2, 16);
            keys(e, DOWN, FIRE); // Yes
            expect(e, "screenState", 10);
            assertFalse(pref(e).inProgress);
            // A fresh Preferences reads the record store, so this shows the erase was written, not
            // only changed in memory.
            assertFalse("saved", new Preferences().inProgress);
            e.key(SOFT_L);
            choose(e, 0, 22);
            // Screen 13 rather than 12 after the story entry shows that no continue choice is
            // offered.
            choose(e, 0, 13); // play → story: nothing to continue, a new story
        } finally {
            e.stop();
        }
    }

    /** Jobs 9, 10, 13 by touch: a tap on the top of an entry, highlighted first by keys, chooses that entry. */
    @Test
    public void tapOnTheTopOfAnEntryChoosesIt() {
        Emulator e = atMenu(0, false);
        try {
            Preferences p = pref(e);
            p.inProgress = true;
            choose(e, 2, 10);
            choose(e, 2, 16);
            // DOWN first puts the highlight on entry 1; tapEntry then taps where a paint draws
            // that entry's label.
            e.key(DOWN);
            tapEntry(e, 1); // Yes: erase
            expect(e, "screenState", 10);
            assertFalse(p.inProgress);
            e.key(SOFT_L);
            choose(e, 0, 22);
            choose(e, 1, 23);
            keys(e, DOWN, DOWN);
            tapEntry(e, 2); // Play
            e.waitForInt("screenState", 14, 10000);
            LevelPlay.quitLevel(e);
            // Progress is set again on the live preferences so the story entry leads to the
            // continue-or-new screen 12.
            p.inProgress = true;
            p.level = 2;
            choose(e, 0, 22);
            choose(e, 0, 12);
            e.key(DOWN);
            tapEntry(e, 1); // Continue
            // Continue starts the saved level, so the shared level must be 2 as set above.
            e.waitForInt("screenState", 18, 10000);
            assertEquals(2, SharedState.level);
        } finally {
            e.stop();
        }
    }

    @Test
    public void progressLastsAcrossRestarts() throws Exception {
        // Language entry 1 with music on; r stays null until restart so the finally block stops it
        // only once it exists.
        Emulator e = atMenu(1, true), r = null; // Français, music on
        try {
            choose(e, 0, 22);
            choose(e, 0, 13);
            keys(e, FIRE, FIRE); // a new story
            e.waitForInt("screenState", 17, 10000);
            // Up to 30 FIRE presses step through the intro, the level title and the dialogue until
            // screen 14; while the state is 0 the loop waits for the level to load so presses are
            // not sent during loading.
            for (int i = 0; i < 30 && state(e) != 14; i++) { // intro, level title, dialogue
                e.key(FIRE);
                if (state(e) == 0) e.waitFor("level loaded", 10000, () -> state(e) != 0);
            }
            findAll(e);
            e.waitForInt("screenState", 20, 15000); // level 1 done
            long best = pref(e).bestTimes[0];
            // The restart keeps the record store, so pastSplash returns 5: the saved language
            // skips the language question.
            r = e.restart();
            assertEquals(5, pastSplash(r)); // no language question
            Preferences p = pref(r);
            assertTrue(p.musicOn && p.inProgress && p.bestTimeSet[0]);
            // Finishing level 1 saves level 2 and two unlocked levels, and the best time read back
            // equals the one held before the restart.
            assertEquals(Arrays.asList(2, 2, best), Arrays.asList(p.level, p.unlockedLevels, p.bestTimes[0]));
            assertEquals(line("labels", "fr", 14), BitmapFont.strings[13]);
            r.key(FIRE);
            r.waitForInt("screenState", 6, 5000);
            choose(r, 0, 22);
            choose(r, 0, 12); // continue or new
            r.key(SOFT_L);
            choose(r, 1, 23);
            assertEquals(2, ((int[]) r.field("optionCounts"))[0]); // level select offers two levels
        } finally {
            if (r != null) r.stop();
            e.stop();
        }
    }

    @Test
    public void optionValuesCycleBothWaysByKeysAndTouch() {
        Emulator e = atMenu(0, false);
        try {
            // Three unlocked levels make the level value step 0, 1, 2 and wrap: RIGHT from 2 gives
            // 0, LEFT from 0 gives 2.
            pref(e).unlockedLevels = 3;
            choose(e, 0, 22);
            choose(e, 1, 23); // level select: level 1..3, timed yes/no, start
            int[] v = (int[]) e.field("levelSelectChoices");
            // y lies on the level row used by the taps below; t keeps the starting timed value
            // because the expectations are written as t and 1 - t.
            int y = e.intField("listY") + 40, t = v[1];
            cycle(e, v, 0, RIGHT, 1, RIGHT, 2, RIGHT, 0, LEFT, 2);
            // With level value 2 chosen, the label BitmapFont.strings[51] is painted.
            assertTrue(drawn(e).contains(BitmapFont.strings[49 + 2]));
            e.tap(300, y); // touch: the right half steps right, the left half left
            assertEquals(0, v[0]);
            e.tap(60, y);
            assertEquals(2, v[0]);
            e.key(DOWN);
            cycle(e, v, 1, RIGHT, 1 - t, LEFT, t, LEFT, 1 - t);
            keys(e, DOWN, RIGHT, LEFT); // start has no value
            assertArrayEquals(new int[] {2, 1 - t, 0}, v);
            e.key(SOFT_L);
            choose(e, 0, 13); // new story: timed yes/no, start
            int[] d = (int[]) e.field("newStoryChoices");
            t = d[0];
            cycle(e, d, 0, RIGHT, 1 - t, RIGHT, t, LEFT, 1 - t);
            keys(e, DOWN, RIGHT, LEFT);
            assertArrayEquals(new int[] {1 - t, 0}, d);
            expect(e, "screenState", 13);
        } finally {
            e.stop();
        }
    }

    /** Pairs of key, value of values[i] after it. */
    private static void cycle(Emulator e, int[] values, int i, int... keyThenValue) {
        // The varargs are read two at a time, key then expected value; k / 2 names the step in a
        // failure, so the third pair reports after key 2.
        for (int k = 0; k < keyThenValue.length; k += 2) {
            e.key(keyThenValue[k]);
            assertEquals("after key " + k / 2, keyThenValue[k + 1], values[i]);
        }
    }

    @Test
    public void preferencesAreSavedAndReadBack() throws Exception {
        Emulator e = start();
        try {
            Preferences p = new Preferences();
            assertTrue("nothing saved yet: ask the language", p.firstRun);
            for (int round = 1; round <= 2; round++) { // the first save adds the record, the next sets it
                // Round 1 sets every flag true and round 2 false, so each field is checked both
                // ways.
                p.musicOn = p.inProgress = p.timedMode = p.exitedGame = p.hasContinue = round == 1;
                p.level = 3 + round;
                p.unlockedLevels = 5 + round;
                for (int i = 0; i < 7; i++) {
                    // Each best time depends on index and round, e.g. index 2 in round 1 gives
                    // 61000 * 2 + 1 = 122001, so a shifted or stale value fails the compare.
                    p.bestTimes[i] = 61000L * i + round;
                    p.bestTimeSet[i] = (i + round) % 2 == 0;
                }
                // The language is saved with the preferences: 3 in round 1 and 4 in round 2 are
                // written, reset to 0, and must come back from the new read.
                SharedState.language = round + 2;
                p.save();
                SharedState.language = 0;
                Preferences q = new Preferences();
                assertEquals(round + 2, SharedState.language);
                assertEquals(Arrays.asList(false, round == 1, round == 1, round == 1, round == 1, round == 1, 3 + round, 5 + round),
                        Arrays.asList(q.firstRun, q.musicOn, q.inProgress, q.timedMode, q.exitedGame, q.hasContinue, q.level, q.unlockedLevels));
                assertArrayEquals(p.bestTimes, q.bestTimes);
                assertArrayEquals(p.bestTimeSet, q.bestTimeSet);
            }
            RecordStore rs = RecordStore.openRecordStore("McVenture", true);
            rs.setRecord(1, new byte[] {1, 0}, 0, 2); // a cut record is not trusted
            rs.closeRecordStore();
            assertTrue(new Preferences().firstRun);
        } finally {
            // Reset so the language written by the rounds does not stay in the shared static after
            // the test.
            SharedState.language = 0;
            e.stop();
        }
    }

    private static void assertLanguage(Emulator e, String lang) throws IOException {
        assertEquals(line("labels", lang, 14), BitmapFont.strings[13]); // "Play"
        assertEquals(line("textes", lang, 4), ((String[]) e.field("texts"))[3]); // the first intro page
        assertEquals(line("objets", lang, 1), ((String[]) e.field("objectNames"))[0]);
    }

    /** Line n (from 1) of the game's /lang/5800/kind_lang.txt. */
    private static String line(String kind, String lang, int n) throws IOException {
        // n counts from 1, hence get(n - 1); the path is taken relative to the working directory
        // the tests run in.
        return Files.readAllLines(Paths.get("src/main/resources/lang/5800", kind + "_" + lang + ".txt")).get(n - 1);
    }

    /** A started player of the loop (loop count -1) or of the find tune (once). */
    private static void assertTune(Emulator e, int loops) {
        Player p = (Player) e.field("audioPlayer");
        assertNotNull("a player", p);
        assertEquals(Player.STARTED, p.getState());
        // iLoopCount is read by reflection from the player's own class, since the check compares
        // the loop count the player was started with.
        assertEquals(loops, get(p, "iLoopCount"));
    }
}
