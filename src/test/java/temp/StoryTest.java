package temp;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static temp.LevelPlay.*;
import static temp.Play.sleep;

import java.util.*;
import org.junit.Test;

/** Jobs 4, 6 and 9 (a new story; level complete up to the ending; a story continued after a restart) and the
 *  dialogue lines they show. */
public class StoryTest {
    private static String[] texts(Emulator e) { return (String[]) e.field("texts"); }

    /** Job 4: play → story → timed option → intro pages → level title → dialogue → level 1; once a story is saved,
     *  story asks continue / new, and new asks to confirm. */
    @Test
    public void newStoryLeadsToLevelOne() {
        Emulator e = start();
        try {
            String[] t = texts(e);
            assertEquals(asList(t[3], t[4], t[5]), newStory(e, false, 18));
            assertEquals(1, SharedState.level); // "Level 1:"
            e.key(FIRE);
            to(e, 19);
            assertEquals(t[7], e.field("currentText"));
            pageThrough(e, 19);
            to(e, 14);
            assertTrue(pref(e).inProgress);
            assertEquals(1, pref(e).level);
            assertFalse(SharedState.timedMode);
            quitLevel(e);
            to(e, 6, FIRE);
            to(e, 22, FIRE);
            to(e, 12, FIRE); // continue / new: New story
            to(e, 33, DOWN, FIRE); // start over the saved story? Yes
            to(e, 13);
        } finally {
            e.stop();
        }
    }

    /** Job 6: level complete keeps the time, shows the fireworks, then the next level's title; after level 7 the
     *  ending's pages, then the main menu, all levels unlocked. */
    @Test
    public void levelCompleteGoesOnToTheNextLevelAndAfterLevelSevenToTheEnding() {
        Emulator e = start();
        try {
            Preferences p = pref(e);
            newStory(e, false, 14);
            findAll(e);
            to(e, 20); // fireworks
            assertTrue(p.bestTimeSet[0] && p.bestTimes[0] > 0 && p.bestTimes[0] < 60000);
            assertEquals(2, p.level);
            assertEquals(2, p.unlockedLevels);
            e.key(FIRE);
            to(e, 18); // "Level 2:"
            assertEquals(2, SharedState.level);
            p.level = SharedState.level = 7; // as if levels 2 to 6 had been played
            e.key(FIRE);
            to(e, 19);
            pageThrough(e, 19);
            to(e, 14);
            findAll(e);
            to(e, 20, FIRE);
            assertTrue(p.bestTimeSet[6]);
            to(e, 21); // the ending
            List<Object> pages = pageThrough(e, 21);
            assertEquals(texts(e)[158], pages.get(pages.size() - 1));
            to(e, 6);
            assertFalse(p.inProgress);
            assertEquals(7, p.unlockedLevels);
            to(e, 6, FIRE);
            to(e, 22, DOWN, FIRE);
            to(e, 23);
            assertEquals(7, ((int[]) e.field("optionCounts"))[0]); // level select offers the 7 levels
        } finally {
            e.stop();
        }
    }

    /** Job 9: after a restart of the program, story → continue goes on at the saved level, in the saved mode (timed). */
    @Test
    public void storyIsContinuedAfterARestart() {
        Emulator e = start();
        try {
            newStory(e, true, 14);
            quitLevel(e); // progress kept
            pref(e).level = 3; // as if levels 1 and 2 had been played
            e = restart(e);
            SharedState.level = 1; // a program started anew has SharedState's first values
            SharedState.timedMode = false;
            to(e, 6, FIRE);
            to(e, 22, FIRE);
            to(e, 12, DOWN, FIRE); // continue / new: Continue
            to(e, 18);
            assertEquals(3, SharedState.level);
            e.key(FIRE);
            to(e, 19);
            pageThrough(e, 19);
            to(e, 14);
            assertEquals(20, e.intField("objectCount")); // level 3's objects
            clock(e, "0(5:00|4:5[1-9])"); // timed: counts down from 05:00
        } finally {
            e.stop();
        }
    }

    /** Rule: a dialogue page's line "speakers|portraits" (one or more speakers, no, one or more portraits) is read as
     *  the dialogue opens (setStep(19)) and at each next page (handleDialogueKey); a long text is paged 3 lines at a
     *  time; after the last page the level starts. */
    @Test
    public void dialogueLinesGiveSpeakersAndPortraits() {
        Emulator e = start();
        try {
            newStory(e, false, 18);
            String[] t = texts(e); // level 1's dialogue is lines 6 to 23; its first pages become:
            List<String> lines = asList("1,2|0,1", String.join(" ", Collections.nCopies(80, "word")), "2|", "b", "1|0,1", "c", "2,1|1", "d", "1,2,1|1,0,1", "e");
            for (int i = 0; i < lines.size(); i++) t[6 + i] = lines.get(i);
            e.key(FIRE);
            to(e, 19);
            sleep(200); // drawn once: its line count is known
            e.key(FIRE);
            assertEquals(0, e.intField("textIndex")); // the long text's next lines
            assertEquals(3, e.intField("firstTextLine"));
            Set<Integer> read = new HashSet<>();
            for (int n = 0; state(e) == 19 && n < 60; n++) {
                int f = e.intField("textIndex");
                String[] line = t[6 + f].split("\\|", -1);
                assertEquals(t[6 + f], numbers(line[0]), e.field("speakers"));
                assertEquals(t[6 + f], numbers(line[1]), e.field("portraits"));
                assertEquals(t[7 + f], e.field("currentText"));
                read.add(f);
                e.key(FIRE);
            }
            assertEquals(9, read.size()); // each pair of lines
            to(e, 14);
        } finally {
            e.stop();
        }
    }

    private static List<Integer> numbers(String s) {
        List<Integer> l = new ArrayList<>();
        for (String n : s.split(",")) if (!n.isEmpty()) l.add(Integer.valueOf(n));
        return l;
    }
}
