/*
 * Checks the language and sound settings and how text is shown: the language menu at start, the
 * sound question at a later start with the settings kept from an earlier JVM, the Options language
 * list, the help and about texts, and a menu label too wide for its bar. The strings are read
 * straight from the game's static fields, as the MIDlet runs in the same JVM. firstStart carries
 * no @Test and is run by Phone.runBefore in its own JVM before
 * aLaterStartAsksAboutSoundWithTheSettingsKept starts the MIDlet again.
 */
package app.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class TextTest {

    @Rule
    public TestRule ownJvm = Phone.OWN_JVM;

    @Test
    public void languageMenuLoadsTheLanguageUnderTheCursor() throws Exception {
        Phone.start();
        Phone.waitForScreen(22);
        // Down twice, then left (next) and right (previous) cancel out: Deutsch
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.FIRE);
        Phone.waitForScreen(21);
        // Index 4 also gives "Spielen" in optionsLanguageChangesTheStrings.
        assertEquals(4, GameState.languageIndex);
        assertEquals("Spielen", KeyState.strings[28]);
        assertEquals("Möchten Sie Ton?", KeyState.strings[26]);
        assertEquals("Gib deinen Alias ein:", GameScreens.menuLabels[5]);
    }

    // The first start: English, sound yes, then Options > Sound off, and Exit
    public static void firstStart() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        // FIRE on screen 21 in toMainMenu turns sound on.
        assertEquals(1, GameState.sound);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.waitForScreen(10);
        // DOWN, FIRE, FIRE reaches screen 10 with option 18; one more DOWN, FIRE turns sound off
        // and shows option 19.
        assertEquals(18, GameScreens.screenOptions[10][GameScreens.selectedOption]);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(10);
        assertEquals(0, GameState.sound);
        assertEquals(19, GameScreens.screenOptions[10][GameScreens.selectedOption]);
        // Back out twice, then the same UP, FIRE that ends the MIDlet in StartTest.
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT, Phone.UP, Phone.FIRE);
        Phone.waitFor("the exit", () -> KeyState.nextScreen == 4);
    }

    @Test
    public void aLaterStartAsksAboutSoundWithTheSettingsKept() throws Exception {
        // Leaves records in this test's home with sound off and English chosen.
        Phone.runBefore(TextTest.class, "firstStart");
        Phone.start();
        Phone.waitForScreen(21);
        // Screen 21 shows with the stored settings loaded: sound still 0, the strings English.
        assertEquals(0, GameState.sound);
        assertEquals("Play", KeyState.strings[28]);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(0);
        // Answering the question with FIRE turns sound on again despite the stored 0.
        assertEquals(1, GameState.sound);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(10);
        assertEquals(0, GameState.sound);
    }

    @Test
    public void optionsLanguageChangesTheStrings() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        String[] play = {"Jugar", "Play", "Gioca", "Jouer", "Spielen"};
        Phone.press(Phone.DOWN, Phone.FIRE);
        for (int language = 0; language < 5; language++) {
            Phone.waitForScreen(2);
            // Each round starts on screen 2; the second entry opens the language list on screen
            // 11.
            Phone.press(Phone.DOWN, Phone.FIRE);
            Phone.waitForScreen(11);
            for (int i = 0; i < language; i++) {
                // From the top, each DOWN moves one language, and the test expects the index to
                // match the count.
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(2);
            assertEquals(language, GameState.languageIndex);
            assertEquals(play[language], KeyState.strings[28]);
            // Checked in every language, since error messages use menuLabels[14].
            assertNotEquals("", GameScreens.menuLabels[14]);
        }
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        // The fifth entry of screen 0 opens screen 5, whose first two entries show strings[0] and
        // strings[1].
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(5);
        Phone.press(Phone.FIRE);
        assertEquals(KeyState.strings[0], Phone.waitForPanel(0));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(5);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(KeyState.strings[1], Phone.waitForPanel(0));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(5);
        // Back to screen 0, then two UPs reach the entry whose panel ends with the version and
        // strings[3].
        Phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.UP, Phone.FIRE);
        String about = Phone.waitForPanel(0);
        assertTrue(about, about.endsWith(" V.1.0.0\n" + KeyState.strings[3]));
    }

    @Test
    public void aLabelWiderThanTheBarScrolls() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        int[] before = bar(Phone.draw());
        Thread.sleep(300);
        // With the first entry selected, two frames 300 ms apart give the same bar.
        assertTrue(java.util.Arrays.equals(before, bar(Phone.draw())));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertTrue(GameScreens.textWidth > GameScreens.menuItemWidth);
        before = bar(Phone.draw());
        Thread.sleep(300);
        // The fourth entry's label is wider than the item, so the bar changes between frames.
        assertTrue(!java.util.Arrays.equals(before, bar(Phone.draw())));
        // In every language it stays one line in the 176-pixel box, so nothing is drawn below the bar
        for (int language = 0; language < 5; language++) {
            // Switches language directly rather than through the menus.
            KeyState.selectLanguage(KeyState.languageSlots[language]);
            char[] label = KeyState.strings[31].toCharArray();
            assertEquals(KeyState.strings[31], 1, KeyState.textFont.wrap(label, 176).length);
            assertTrue(KeyState.textFont.measureWidth(label) > GameScreens.menuItemWidth);
        }
    }

    // The label row of the option bar
    private static int[] bar(javax.microedition.lcdui.Image image) {
        int[] rgb = new int[176 * 12];
        // Rows 174 to 185, full width, of the 208-pixel frame, with a scan length of 176.
        image.getRGB(rgb, 0, 176, 0, 174, 176, 12);
        return rgb;
    }
}
