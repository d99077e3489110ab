package temp;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Job 1: the MIDlet starts, loads, passes the splash screens and the first-run questions. */
public class StartTest {
    @Test
    public void firstRunReachesTheMainMenu() {
        Emulator e = Emulator.start("temp.McVenture");
        try {
            e.waitForInt("screenState", 1, 10000); // splash after the loading bar
            e.key(Canvas.KEY_NUM5);                // FIRE skips it
            e.waitForInt("screenState", 4, 20000); // everything loaded: first run asks the language
            e.key(Canvas.KEY_NUM8);                // Français
            e.key(Canvas.KEY_NUM5);
            e.waitForInt("screenState", 5, 5000);  // music on / off
            assertEquals("Jouer", BitmapFont.strings[13]);
            e.key(Canvas.KEY_NUM5);                // off
            e.waitForInt("screenState", 6, 5000);  // main menu
            assertEquals(7, ((int[]) e.field("menuIds")).length); // with the JAD's more-games entry
        } finally {
            e.stop();
        }
    }
}
