/*
 * Drives a running game through events that come from the phone rather than the player: a resize
 * to a landscape shape, the display handed to another screen and back, and the MIDlet paused and
 * resumed through the emulator's access object. Each test starts at the main menu through
 * Play.atMenu, acts on the platform directly, then presses DOWN and reads selectedIndex to prove
 * the menu still answers keys. Music is checked through the audioPlayer field, and the game loop
 * is found by scanning live thread stacks for GameCanvas.run.
 */
package temp;

import static org.junit.Assert.*;
import static temp.Play.*;

import java.awt.EventQueue;
import java.util.Arrays;
import javax.microedition.lcdui.*;
import org.junit.Test;
import org.microemu.*;

/** Job 17: a landscape screen; the canvas hidden and shown again; the MIDlet paused and resumed. */
public class PhoneEventsTest {
    @Test
    public void landscapeAsksForPortraitAndIgnoresKeys() {
        Emulator e = atMenu(0, false);
        try {
            // A 640 by 360 size is wider than tall, so one paint draws only the portrait request,
            // and the keys sent next must leave screen 6 and entry 0 as they were.
            e.resize(640, 360);
            assertEquals(Arrays.asList("SWITCH TO PORTRAIT"), drawn(e));
            keys(e, DOWN, FIRE, SOFT_L);
            expect(e, "screenState", 6);
            expect(e, "selectedIndex", 0);
            e.resize(360, 640);
            assertTrue(drawn(e).contains(BitmapFont.strings[13]));
            e.key(DOWN);
            expect(e, "selectedIndex", 1);
        } finally {
            e.stop();
        }
    }

    @Test
    public void hidingStopsTheMusicAndShowingCarriesOn() {
        Emulator e = atMenu(0, true);
        try {
            assertNotNull(e.field("audioPlayer"));
            // Kept before the switch so the same Displayable can be put back and its fields read
            // while the Form is current.
            Displayable canvas = e.current();
            Display display = Display.getDisplay(e.midlet());
            display.setCurrent(new Form("Incoming call")); // another screen takes the display: hideNotify
            e.waitFor("the form shown", 3000, () -> e.current() instanceof Form);
            e.sync();
            // Read through get on the saved canvas, because e.current() now returns the Form.
            assertNull("music stopped", get(canvas, "audioPlayer"));
            display.setCurrent(canvas); // back: showNotify
            e.waitFor("the canvas shown", 3000, () -> e.current() == canvas);
            e.sync();
            assertEquals("the menu left is shown again", 6, state(e));
            e.key(DOWN);
            expect(e, "selectedIndex", 1);
        } finally {
            e.stop();
        }
    }

    @Test
    public void pauseAndResumeLeaveOneGameLoop() throws Exception {
        Emulator e = atMenu(0, true);
        try {
            Thread before = (Thread) e.field("gameThread");
            MIDletAccess access = MIDletBridge.getMIDletAccess(e.midlet());
            // Two pause and resume rounds run on the AWT event thread with invokeAndWait, so each
            // round ends before the next starts; the checked exception of startApp is rethrown
            // unchecked so the failure still reaches the test.
            for (int i = 0; i < 2; i++) // as MicroEmulator's window does when iconified, then restored
                EventQueue.invokeAndWait(() -> {
                    access.pauseApp();
                    assertNull("music stopped", e.field("audioPlayer"));
                    try {
                        access.startApp();
                    } catch (Exception x) {
                        throw new IllegalStateException(x);
                    }
                });
            Thread loop = (Thread) e.field("gameThread");
            assertFalse("the old loop ended", before.isAlive());
            // Both checks together mean the thread now in gameThread is the only live one running
            // GameCanvas.run.
            e.waitFor("one loop", 2000, () -> loops() == 1 && inLoop(loop));
            int ticks = e.intField("gcCounter"); // and it ticks
            e.waitFor("a tick", 1000, () -> e.intField("gcCounter") > ticks);
            expect(e, "screenState", 6);
            e.key(DOWN);
            expect(e, "selectedIndex", 1);
        } finally {
            e.stop();
        }
    }

    /**
     * Counts every live thread of the JVM with a GameCanvas.run frame; it is a snapshot, so a loop
     * that is just ending can still be counted, which is why the caller waits rather than
     * asserting once.
     */
    private static long loops() {
        return Thread.getAllStackTraces().keySet().stream().filter(PhoneEventsTest::inLoop).count();
    }

    private static boolean inLoop(Thread t) {
        return t.isAlive() && Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().equals("temp.GameCanvas") && f.getMethodName().equals("run"));
    }
}
