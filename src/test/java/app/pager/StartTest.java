/*
 * Starts the game, checks that it opens on screen 22 and that UP then FIRE on the main menu ends
 * the MIDlet with nextScreen set to 4.
 */
package app.pager;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.microemu.MIDletBridge;

import z.playw.neenya.NeenyaMIDlet;

public class StartTest {

    @Rule
    public TestRule ownJvm = Phone.OWN_JVM;

    @Test
    public void opensOnLanguageMenuAndExitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.waitForScreen(22);
        Phone.toMainMenu();
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != NeenyaMIDlet.instance);
        assertEquals(4, KeyState.nextScreen);
    }
}
