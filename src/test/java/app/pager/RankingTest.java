/*
 * Tests the ranking features against a local HTTP ranking server that Phone.startServer runs as a
 * separate process on the port Phone chose: the main menu entries, alias registration and each
 * answer to it, score upload, the ranking web page and error messages. startServer seeds ten
 * players before launching the server, and rankingWithoutAlias, enterAlias and closeBoard chain
 * the usual path from the menu to the board. Each test runs in its own JVM, and Phone.main stops
 * the server before that JVM exits. The alias is planted or removed straight in the "aliasn"
 * record store.
 */
package app.pager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import z.playw.neenya.NeenyaMIDlet;

public class RankingTest {

    /**
     * Each test forks a fresh JVM, so the game and the server start anew every time.
     */
    @Rule
    public TestRule ownJvm = Phone.OWN_JVM;

    /**
     * Static so the Message listener lambda can assign it; read once the MIDlet has ended.
     */
    static String url;

    // The stand-in with ten players, P01 to P10, scoring 2000 to 11000, and at most max aliases
    static void startServer(String dataFile, int max) throws Exception {
        StringBuilder data = new StringBuilder();
        for (int i = 1; i <= 10; i++) {
            // For i = 3 this writes "A P03 3" and "S P03 4000 60 3": alias P03 for device 3 and a
            // score of 4000; P10 gets 11000 and so heads the list.
            data.append(String.format("A P%02d %d%nS P%02d %d 60 3%n", i, i, i, 1000 + i * 1000));
        }
        Files.write(new File(Phone.home, "rank.dat").toPath(), data.toString().getBytes());
        // A null dataFile means the seeded file; a path under a folder that was never created is
        // given below to make saving fail.
        Phone.startServer(dataFile == null ? new File(Phone.home, "rank.dat").getPath() : dataFile, String.valueOf(max));
    }

    static void storeAlias(String alias) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Pads with NULs and cuts to 8 chars, each written as 2 bytes, so the record is always 16
        // bytes: "OLDNAME" gets one NUL.
        new DataOutputStream(baos).writeChars((alias + "\0\0\0\0\0\0\0\0").substring(0, 8));
        // The same store that deleteRecordStore removes below to make the game forget its alias.
        ServerClient.writeRecord("aliasn", baos);
    }

    static String storedAlias() {
        return GameScreens.loadAlias();
    }

    // From the main menu: Ranking, and yes to registering
    static void rankingWithoutAlias() throws Exception {
        // The third entry of screen 0; with no alias stored, a mode-1 panel asks menuLabels[2]
        // first, and SOFT_LEFT says yes.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(GameScreens.menuLabels[2], Phone.waitForPanel(1));
        Phone.press(Phone.SOFT_LEFT);
    }

    static void enterAlias(String alias) throws Exception {
        Phone.waitForPanel(4);
        // Each char goes to press as its own key code.
        Phone.type(alias);
        Phone.press(Phone.FIRE);
    }

    static void closeBoard() throws Exception {
        // Mode 5 is the board; SOFT_LEFT closes it back to screen 0.
        Phone.waitForPanel(5);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(0);
    }

    @Test
    public void mainMenuFollowsTheServerFlags() throws Exception {
        // No server here: only the two flags shape the entries of screen 0.
        Phone.start();
        Phone.toMainMenu();
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7}, GameScreens.screenOptions[0]);
        ServerClient.saveEnabled = false;
        // After each flag change the list is rebuilt before checking: save off drops entry 4,
        // online off drops 3, both off drop both.
        GameScreens.initScreenZeroOptions();
        assertArrayEquals(new byte[]{1, 2, 3, 5, 6, 7}, GameScreens.screenOptions[0]);
        ServerClient.saveEnabled = true;
        ServerClient.onlineEnabled = false;
        GameScreens.initScreenZeroOptions();
        assertArrayEquals(new byte[]{1, 2, 4, 5, 6, 7}, GameScreens.screenOptions[0]);
        ServerClient.saveEnabled = false;
        GameScreens.initScreenZeroOptions();
        assertArrayEquals(new byte[]{1, 2, 5, 6, 7}, GameScreens.screenOptions[0]);
    }

    @Test
    public void rankingRegistersAnAliasThenShowsTheBoardAtOnce() throws Exception {
        // Up to 1000 aliases, far above the ten seeded.
        startServer(null, 1000);
        Phone.start();
        Phone.toMainMenu();
        rankingWithoutAlias();
        // An empty entry is refused: nothing is registered
        Phone.waitForPanel(4);
        Phone.press(Phone.FIRE);
        // FIRE on an empty entry goes back to screen 0 with nothing stored.
        Phone.waitForScreen(0);
        assertEquals(null, GameScreens.loadAlias());
        rankingWithoutAlias();
        Phone.waitForPanel(4);
        Phone.type("ninjaX");
        Phone.press(Phone.CLEAR);
        // CLEAR removes the last letter: "ninjaX" becomes "ninja".
        assertEquals("ninja", KeyState.textInput.buffer.toString());
        Phone.press(Phone.FIRE);
        closeBoard();
        // Kept as typed, in lower case, while the board lists the ten seeded players, top score
        // first.
        assertEquals("ninja", storedAlias());
        assertEquals(10, GameScreens.rankingEntries.length);
        assertEquals("P10", GameScreens.rankingEntries[0].alias);
        // Again: no question, the board
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        closeBoard();
    }

    @Test
    public void aTakenAliasGetsASuggestion() throws Exception {
        startServer(null, 1000);
        Phone.start();
        Phone.toMainMenu();
        rankingWithoutAlias();
        enterAlias("P01");
        // P01 belongs to device 1, so the server suggests P01 with the first free number: P011,
        // which SOFT_LEFT accepts.
        assertEquals(GameScreens.menuLabels[11] + " P011", Phone.waitForPanel(1));
        Phone.press(Phone.SOFT_LEFT);
        closeBoard();
        assertEquals("P011", storedAlias());
    }

    @Test
    public void zedaliasWinsOverTheStoredAlias() throws Exception {
        startServer(null, 1000);
        // The zedalias JAD property names P05 although OLDNAME is stored.
        Phone.start("zedalias: P05");
        Phone.toMainMenu();
        storeAlias("OLDNAME");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        closeBoard();
        assertEquals("P05", storedAlias());
        // P05 scores 6000, behind P10 to P06, so it is the sixth row, index 5.
        assertTrue(GameScreens.rankingEntries[5].isMine);
    }

    @Test
    public void aScoreIsUploadedAndThePlayerRowAppendedBelowTheList() throws Exception {
        startServer(null, 1000);
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitForScreen(16);
        ProgressTest.clearSelectedLevel();
        // The same keys that reach the new-game question in ProgressTest; accepting it while
        // online brings the strings[55] panel, then the alias question.
        Phone.press(Phone.SOFT_LEFT, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Phone.waitForPanel(1);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(KeyState.strings[55], Phone.waitForPanel(1));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GameScreens.menuLabels[2], Phone.waitForPanel(1));
        Phone.press(Phone.SOFT_LEFT);
        enterAlias("ninja");
        Phone.waitForPanel(5);
        RankingEntry[] rows = GameScreens.rankingEntries;
        // Ten seeded rows plus the player's: 1000 points is below all of them (2000 to 11000), so
        // position 11 is sent and shown in an extra row.
        assertEquals(11, rows.length);
        assertEquals(-1, rows[9].rank);
        assertEquals(11, rows[10].rank);
        assertTrue(rows[10].isMine);
        // The server upper-cases aliases.
        assertEquals("NINJA", rows[10].alias);
        assertEquals(1000, rows[10].score);
        assertEquals("L02", rows[10].code);
        Phone.press(Phone.SOFT_LEFT);
        // Closing the board lets the accepted new game go on to screen 15 with the score zeroed.
        Phone.waitForScreen(15);
        assertEquals(0, GameState.score);
    }

    @Test
    public void rankingWebPageHandsTheUrlToThePlatformAndEnds() throws Exception {
        startServer(null, 1000);
        Phone.start();
        Phone.toMainMenu();
        // Keeps the message text from its first "http" on, which is the URL the MIDlet hands to
        // the platform.
        Message.addListener((level, title, text, throwable) -> url = text.substring(text.indexOf("http")));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // The fourth entry ends the MIDlet.
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != NeenyaMIDlet.instance);
        assertTrue(url, url.startsWith(ServerClient.serverUrl(1) + "?dat="));
        try (InputStream page = new URL(url).openStream()) {
            String html = new String(page.readAllBytes(), "UTF-8");
            // Fetches the page from the running server: P10 first with 11000.
            assertTrue(html, html.contains("<td>1</td><td>P10</td><td>11000</td>"));
        }
    }

    @Test
    public void failuresAndRefusalsShowTheirMessages() throws Exception {
        // No server is started, so the first request fails with -6.
        Phone.start();
        Phone.toMainMenu();
        // No server: error -6, retried on yes, given up on no
        storeAlias("NINJA");
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        String error = "-6: " + GameScreens.menuLabels[7] + ". " + GameScreens.menuLabels[14];
        assertEquals(error, Phone.waitForPanel(1));
        // Kept so the retry wait needs a new panel, not the one still on screen.
        PagedListPanel first = KeyState.activeDialog;
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the retry", () -> KeyState.activeDialog != first && KeyState.activeDialog != null && KeyState.activeDialog.mode == 1);
        assertEquals(error, Phone.waitForPanel(1));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(0);
        // Another game's code: refused (1)
        startServer(null, 10);
        String code = ServerClient.serverCode;
        // The server compares the whole code, so changing its first three chars makes it answer 1.
        ServerClient.serverCode = "102" + code.substring(3);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(GameScreens.menuLabels[9], Phone.waitForPanel(0));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(0);
        // A malformed code: the web page entry goes back to the menu
        ServerClient.serverCode = "1x1" + code.substring(3);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // Expected back on screen 0 with the MIDlet still running.
        Phone.waitForScreen(0);
        // Restores the code so the requests below are accepted.
        ServerClient.serverCode = code;
        // Every alias slot taken: registration closed (5)
        RecordStore.deleteRecordStore("aliasn");
        rankingWithoutAlias();
        enterAlias("NEWONE");
        assertEquals(GameScreens.menuLabels[12], Phone.waitForPanel(0));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(0);
        // The server cannot keep the alias: its error -1 (6)
        Phone.stopServer();
        // The server cannot write a file inside a folder that does not exist, so registering
        // answers -1.
        startServer(new File(Phone.home, "missing/rank.dat").getPath(), 1000);
        rankingWithoutAlias();
        enterAlias("NEWONE");
        assertEquals("-1: " + GameScreens.menuLabels[7] + ". " + GameScreens.menuLabels[14], Phone.waitForPanel(1));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(0);
    }

    @Test
    public void aliasAnswersAreFollowed() throws Exception {
        startServer(null, 1000);
        Phone.start();
        Phone.toMainMenu();
        // Not valid (2): asked again
        rankingWithoutAlias();
        // Two chars, below the 3 to 8 letters or digits the server accepts, so it answers 2.
        enterAlias("AB");
        assertEquals(GameScreens.menuLabels[10], Phone.waitForPanel(0));
        Phone.press(Phone.SOFT_LEFT);
        enterAlias("NINJA");
        closeBoard();
        // This phone's alias found by the look-up (4)
        RecordStore.deleteRecordStore("aliasn");
        rankingWithoutAlias();
        // This device already owns NINJA, so the look-up names it.
        assertEquals(GameScreens.menuLabels[13] + " NINJA", Phone.waitForPanel(0));
        Phone.press(Phone.SOFT_LEFT);
        closeBoard();
        assertEquals("NINJA", storedAlias());
        // An upload for an alias the server does not know (7): declined, the alias is cleared
        storeAlias("GHOST");
        // GHOST is unknown to the server, so uploading these 500 points from Play is answered 7.
        GameState.score = 500;
        Phone.press(Phone.FIRE);
        Phone.waitForPanel(1);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GameScreens.menuLabels[1], Phone.waitForPanel(1));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(15);
        // Declining leaves an empty alias, not null as when none was ever stored.
        assertEquals("", storedAlias());
        // The cleared alias is asked for again
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForScreen(0);
        rankingWithoutAlias();
    }
}
