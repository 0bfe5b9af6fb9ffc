/*
 * Each test presses keys through Phone on a game started in the same JVM and checks the game's
 * static state: the story screen, the level map, clearing levels, the new-game question,
 * continuing a saved game and the last level. The OWN_JVM rule forks every test into a fresh JVM
 * with a home folder of its own. startOffline and clearSelectedLevel are shared with RankingTest.
 * twoLevelsCleared carries no @Test, so Phone.main runs it as a plain method in an earlier JVM
 * whose records a later test reads.
 */
package app.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class ProgressTest {

    /**
     * In the forked child phone.home is set, so the rule hands the test straight through and the
     * body runs there.
     */
    @Rule
    public TestRule ownJvm = Phone.OWN_JVM;

    // Offline, so that no score upload is asked for
    static void startOffline() throws Exception {
        // Phone.start drops any Online-Enabled line already in game.jad before appending this one,
        // so the value given here is the one in effect.
        Phone.start("Online-Enabled: false");
        Phone.toMainMenu();
    }

    // From the map: the loading screen, the level, and FIRE clears it
    static void clearSelectedLevel() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitFor("the level", () -> KeyState.level != null);
        // The same 150 ms settle that waitForScreen and waitForPanel take after their condition
        // holds.
        Thread.sleep(150);
        Phone.press(Phone.FIRE);
        // Waits only for the level to end, not for a screen, so each caller checks the next one:
        // screen 16 after an ordinary level, 20 after level 14.
        Phone.waitFor("the level to end", () -> KeyState.level == null);
    }

    @Test
    public void playWithoutSaveStartsTheStoryAndFireSkipsToTheMap() throws Exception {
        startOffline();
        assertFalse(KeyState.hasSavedGame);
        Phone.press(Phone.FIRE);
        // With no saved game, FIRE on screen 0 goes to screen 15 with level 0 selected.
        Phone.waitForScreen(15);
        assertEquals(0, GameScreens.selectedLevel);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
    }

    @Test
    public void theStoryScrollsBothTextsThenShowsTheMap() throws Exception {
        startOffline();
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(15);
        assertEquals(KeyState.strings[4], new String(GameScreens.textChars));
        // No key is pressed from here on: the second text and then screen 16 are expected to
        // follow on their own within waitFor's 20 seconds.
        Phone.waitFor("the second text", () -> new String(GameScreens.textChars).equals(KeyState.strings[5]));
        Phone.waitForScreen(16);
    }

    @Test
    public void newGameAsksAndOnlyYesResetsProgress() throws Exception {
        startOffline();
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitForScreen(16);
        clearSelectedLevel();
        // SOFT_LEFT and FIRE lead to screen 1, whose second entry asks the question held in
        // strings[52].
        Phone.press(Phone.SOFT_LEFT, Phone.FIRE);
        Phone.waitForScreen(1);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(KeyState.strings[52], Phone.waitForPanel(1));
        Phone.press(Phone.SOFT_RIGHT);
        // SOFT_RIGHT declines: back on screen 0 with the 1000 points of the one cleared level
        // kept.
        Phone.waitForScreen(0);
        assertEquals(1000, GameState.score);
        // The same way back to the question; this time SOFT_LEFT accepts and the progress is
        // zeroed.
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitForPanel(1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(15);
        assertEquals(0, GameState.score);
        assertEquals(0, GameState.maxLevel);
        assertEquals(0, GameState.getLevelState(0));
    }

    @Test
    public void clearingALevelOpensTheNextOnTheMap() throws Exception {
        startOffline();
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitForScreen(16);
        Phone.press(Phone.FIRE);
        // Polls currentScreen itself, because waitForScreen also needs no panel and no level.
        Phone.waitFor("the loading screen", () -> GameScreens.currentScreen == 17);
        Phone.waitFor("the level", () -> KeyState.level != null);
        // Time spent inside the level, which the playTimeMs check below expects to have been
        // counted.
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        assertEquals(3, GameState.getLevelState(0));
        assertEquals(1, GameState.maxLevel);
        assertEquals(1000, GameState.score);
        assertTrue(GameState.playTimeMs >= 300);
        // Pixels of a 176x208 frame drawn by Phone.draw: one expected at 0x00FF00, the next at
        // 0xFFFF00.
        assertEquals(0x00FF00, Phone.pixel(Phone.draw(), 27, 64));
        assertEquals(0xFFFF00, Phone.pixel(Phone.draw(), 59, 64));
    }

    @Test
    public void nextAndPrevStayWithinTheOpenLevels() throws Exception {
        startOffline();
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitForScreen(16);
        Phone.press(Phone.UP);
        // With only level 0 open, UP keeps 0; after one clear DOWN twice stops at 1 and UP twice
        // stops at 0.
        assertEquals(0, GameScreens.selectedLevel);
        clearSelectedLevel();
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(1, GameScreens.selectedLevel);
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(0, GameScreens.selectedLevel);
    }

    // The first start: two levels cleared, then Exit
    public static void twoLevelsCleared() throws Exception {
        startOffline();
        // FIRE twice: the story, then skipped to the map.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitForScreen(16);
        clearSelectedLevel();
        Phone.press(Phone.DOWN);
        clearSelectedLevel();
        // Ends with the same UP, FIRE on the main menu that StartTest uses to end the MIDlet.
        Phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE);
        Phone.waitFor("the exit", () -> KeyState.nextScreen == 4);
    }

    @Test
    public void continueOpensTheMapAtTheSavedLevel() throws Exception {
        // Forks a JVM on this test's home and port, so the records it leaves are the ones the
        // start below reads.
        Phone.runBefore(ProgressTest.class, "twoLevelsCleared");
        Phone.start("Online-Enabled: false");
        // A start with saved records opens on screen 21, not 22, so toMainMenu would wait in vain.
        Phone.waitForScreen(21);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(0);
        assertTrue(KeyState.hasSavedGame);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(1);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        assertEquals(2, GameState.savedLevel);
        assertEquals(2, GameScreens.selectedLevel);
        // Two levels cleared at 1000 points each.
        assertEquals(2000, GameState.score);
    }

    @Test
    public void theLastLevelLeadsToTheCreditsThenTheMenu() throws Exception {
        startOffline();
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitForScreen(16);
        // Every level open: previous from the first wraps to the last
        GameState.maxLevel = 14;
        Phone.press(Phone.UP);
        assertEquals(14, GameScreens.selectedLevel);
        clearSelectedLevel();
        // Clearing level 14 leads to screen 20 rather than the map.
        Phone.waitForScreen(20);
        // The pixel at (88, 60) is expected at 0x8B4513.
        assertEquals(0x8B4513, Phone.pixel(Phone.draw(), 88, 60));
        Phone.waitFor("the credits' second text", () -> new String(GameScreens.textChars).equals(KeyState.strings[8]));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(0);
        // Leaving with SOFT_LEFT resets the menu's sub-states to 0 and -1.
        assertEquals(0, GameScreens.subState);
        assertEquals(-1, GameScreens.lastSubState);
    }
}
