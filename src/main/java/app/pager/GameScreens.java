/*
 * Runs the front-end screens of a mobile game as a table-driven state machine. currentScreen
 * indexes screenOptions for confirm targets, screenTargets for back targets, textIndexMap for bar
 * labels and resourceScreens for the sheets that enterScreen loads. Each tick, updateScreen moves
 * the bar label, reads the KeyState key flags and usually changes screen through enterScreen;
 * drawCurrentScreen then paints whichever screen is current. The story and credits scenes step
 * subState by 8.8 fixed point counters while wrapped text pages upward. Ranking and alias work
 * runs a ServerClient on a worker thread behind a PagedListPanel and repeats each request while
 * handleServerResponse returns false, and the ranking web page request is XTEA-enciphered with
 * xteaKey and sent as uppercase hex through platformRequest.
 */
package app.pager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.neenya.NeenyaMIDlet;

/**
 * All fields and methods are static and work together with the static fields of KeyState,
 * GameState, ServerClient and PagedListPanel, so the whole screen flow runs on one shared set of
 * values.
 */
public final class GameScreens {

    /**
     * Index into screenOptions[currentScreen]. enterScreen sets it to 0 because option rows differ
     * in length, and handleMenuInput keeps it inside the current row by wrapping.
     */
    public static int selectedOption = 0;
    /**
     * Set by sendAliasToServer after a zero result code and by handleServerResponse when a
     * suggested alias is accepted or declined; registerAliasFlow returns it as its success value.
     */
    public static boolean aliasRegistered = false;
    /**
     * Per screen id, an offset added to 28 to pick the bar label from KeyState.strings. For
     * example, screen 23 maps to 15, giving string 43, and option 18 maps to -8, giving string 20.
     * Entries of -1 all resolve to string 27.
     */
    public static int[] textIndexMap = {-1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
        -1, -1, -1, -8, -7, -1, 16, 17, 15, 16, 17, 18, 19, -1};
    /**
     * Dialog texts for the alias and ranking flows, read at indices 1, 2 and 5 to 14.
     */
    public static String[] menuLabels;

    public static ItemFont spriteSheetA;
    /**
     * Bar, arrow and cursor frames come from this sheet: frame 0 in the bottom-left corner, 6 in
     * the bottom-right, 2 beside labels and 3 on the selected map level. The width of frame 1 sets
     * the scroll text margin.
     */
    public static ItemFont interfaceSprites;
    /**
     * iconSprites and heroSprites are copied from the IconSet sheets on every loadResources call,
     * so they stay null until the matching slot has been loaded.
     */
    public static ItemFont iconSprites;
    public static ItemFont heroSprites;
    public static ItemFont hudFont;
    public static ItemFont tileSprites;
    public static ItemFont mapSprites;
    /**
     * splashImage backs every default screen; finalImage heads the story scroll and startImage
     * heads the credits.
     */
    public static Image splashImage;
    public static Image finalImage;
    public static Image startImage;

    /**
     * Passed as the top edge to drawScrollText, whose text area then begins 26 pixels lower, at y
     * 141. drawProgressBar uses it only for its text box height.
     */
    public static int bottomBarHeight = 115;

    /**
     * Row n lists the screens reachable from screen n by confirm. A null row makes confirm return
     * to screen 0. A row with one entry labels the bar with the screen's own text instead of the
     * option's. Row 0 is replaced by initScreenZeroOptions, and row 10 is reordered on each tick
     * on screen 10.
     */
    public static byte[][] screenOptions = {
        new byte[]{1, 2, 3, 4, 5, 6, 7},
        new byte[]{9, 8},
        new byte[]{10, 11},
        null,
        null,
        new byte[]{12, 13, 14},
        null,
        null,
        new byte[]{15},
        new byte[]{16},
        new byte[]{18, 19},
        new byte[]{
            23, 24, 25, 26, 27
        },
        new byte[]{0},
        new byte[]{0},
        new byte[]{0},
        new byte[]{16},
        new byte[]{17},
        null,
        null,
        null,
        null,
        new byte[]{28},
        new byte[]{
            23, 24, 25, 26, 27
        },
        null, null, null,
        null, null,
        new byte[]{0}
    };

    /**
     * Back target per screen. A value of 0 or more is entered directly; a negative one makes back
     * enter the selected option, just as confirm does. enterScreen hides the next arrow only for
     * -1, so the screens marked -2 keep both arrows.
     */
    public static byte[] screenTargets = {
        -1, 0, 0, 0, 0,
        0, -1, 0, 1, 1,
        2, 2, -2, -2, -2,
        8, 0, 9, 10, 10,
        -1, 28, -1, 11, 11,
        11, 11, 11, -1
    };

    /**
     * Starts on the language menu, which forwards to screen 21 once KeyState.languageDone is set.
     */
    public static int currentScreen = 22;
    public static int selectedLevel = 0;
    /**
     * Number of dots drawn on the map and the modulus of level selection, so selectedLevel stays
     * below it.
     */
    public static int levelCount = 15;
    /**
     * Overwritten in drawProgressBar from the frame 2 width before every use.
     */
    public static int menuItemWidth = 70;
    public static int textSpacing = 10;
    public static boolean showPrevArrow = true;
    public static boolean showNextArrow = false;
    /**
     * Rises by 50 per tick on screen 17. The loading screen hands off once it passes 500, which is
     * on the eleventh tick, or earlier on confirm.
     */
    public static int loadingProgress = 0;

    /**
     * Maps a language menu row to a language index: row 0 is language 1 and row 4 is language 0.
     * The drawn row order, the header prompt and the remap in updateScreen all go through it.
     */
    public static final int[] languageOrder = {
        1, 3, 4, 2, 0
    };

    // For each resource slot, the screens that need it loaded
    public static byte[][] resourceScreens = {
        new byte[]{14, 15, 16, 20, 21}, new byte[]{21}, new byte[]{15}, new byte[0],
        new byte[]{15, 20}, new byte[]{15, 20}, new byte[]{15, 20},
        new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 50},
        new byte[]{17}, new byte[]{16}, new byte[]{15, 20}, new byte[]{15, 20},
        new byte[]{14, 15, 17, 20, 50}, new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 18, 19, 23, 24, 25, 26, 27, 28},
        new byte[0], new byte[]{15, 20}, new byte[]{15, 20}, new byte[]{14}
    };

    /**
     * Phase of the story or credits scene. A phase runs its setup only while lastSubState differs
     * from it, so setting lastSubState to -1 forces the setup to run again.
     */
    public static int subState = 0;
    public static int lastSubState = -1;
    public static int textAreaWidth;
    /**
     * Text scroll position in 8.8 fixed point pixels. setScrollText starts it at two line heights,
     * and scrollTextUp lowers it by scrollStep on each tick.
     */
    public static int scrollRemaining;
    public static int textMargin;
    public static int scrollStep;
    public static short[][] textLineOffsets;
    public static char[] textChars;
    /**
     * 8.8 fixed point counter that times the scene phases. The value -10240 is -40 pixels, so each
     * reset phase travels 40 pixels before it reaches 0.
     */
    public static int scrollOffset = -10240;
    public static int mapIndex;
    /**
     * Left edge of the scrolling bar label in 8.8 fixed point pixels, moved by
     * updateMarqueeOffset.
     */
    public static int marqueeOffset = 0;
    public static int textWidth;
    /**
     * Loading cursor position in 8.8 fixed point. It cycles over 37376 units, which is 146 pixels,
     * folded into a back-and-forth sweep of 73.
     */
    public static int animPhase = 0;
    public static long lastFrameTime = 0L;
    /**
     * Pairs of x and y bytes, read as unsigned offsets from the map's top-left corner and filled
     * once by loadMapPoints.
     */
    public static byte[] mapPoints;

    /**
     * Four 32-bit key words read by xteaBlock. Each round uses word sum & 3 for the first half and
     * word (sum >> 11) & 3 for the second.
     */
    public static int[] xteaKey = new int[4];

    /**
     * Filled by readRankingEntries. Null means there is no usable ranking, which makes
     * downloadRankings and fetchRankingBoard report failure.
     */
    public static RankingEntry[] rankingEntries;
    /**
     * Written as the first body byte of a ranking board request; values other than 1 and 2 only
     * print a warning.
     */
    public static int requestType = 1;
    /**
     * Name typed in the alias dialog or accepted from a server suggestion. Several failure
     * branches of handleServerResponse set it to an empty string.
     */
    public static String aliasName;

    /**
     * Picks the main menu rows from the two ServerClient flags. With saving on and online off, the
     * rows are 1, 2, 4, 5, 6, 7; with online on and saving off, they are 1, 2, 3, 5, 6, 7; with
     * both off, they are 1, 2, 5, 6, 7. With both on it returns early, and row 0 keeps its full
     * list of 1 to 7.
     */
    public static void initScreenZeroOptions() {
        byte[] opts;
        if (ServerClient.saveEnabled || !ServerClient.onlineEnabled) {
            if (ServerClient.saveEnabled && !ServerClient.onlineEnabled) {
                opts = new byte[6];
                opts[0] = 1;
                opts[1] = 2;
                opts[2] = 4;
                opts[3] = 5;
                opts[4] = 6;
                opts[5] = 7;
            } else {
                // Reached with both flags on or both off; only the case with both on returns here.
                if (ServerClient.saveEnabled || ServerClient.onlineEnabled) {
                    return;
                }
                opts = new byte[5];
                opts[0] = 1;
                opts[1] = 2;
                opts[2] = 5;
                opts[3] = 6;
                opts[4] = 7;
            }
        } else {
            opts = new byte[6];
            opts[0] = 1;
            opts[1] = 2;
            opts[2] = 3;
            opts[3] = 5;
            opts[4] = 6;
            opts[5] = 7;
        }
        screenOptions[0] = opts;
    }

    /**
     * Every enterScreen call resets the option cursor, loads the sheets the new screen needs
     * before the next draw, and sets KeyState.keyHandled, which updateScreen clears at the start
     * of each tick.
     */
    public static void enterScreen(int screenId) {
        KeyState.keyHandled = true;
        currentScreen = screenId;
        selectedOption = 0;
        loadResources(screenId);
        // A back target of -1 means back and confirm lead to the same place, so only the previous
        // arrow is shown.
        if (screenTargets[currentScreen] == -1) {
            showPrevArrow = true;
            showNextArrow = false;
        } else {
            showNextArrow = true;
            showPrevArrow = true;
        }
    }

    /**
     * Called once per tick. The marquee moves first, then the case for currentScreen reads the
     * KeyState key flags and may change screen. Dialog cases build a PagedListPanel, call show and
     * set KeyState.activeDialog back to null afterwards.
     */
    public static void updateScreen() {
        updateMarqueeOffset();
        KeyState.keyHandled = false;
        switch (currentScreen) {
            // Without a saved game, screen 1 jumps to the story at level 0 right after handling
            // input, so the jump overrides whatever that input chose.
            case 1:
                handleMenuInput();
                if (!KeyState.hasSavedGame) {
                    selectedLevel = 0;
                    enterScreen(15);
                    KeyState.keyHandled = true;
                }
                return;
            // Ranking board. The list panel appears only when an alias is known and the board
            // download succeeded. It is shown at 95 percent size and then set back to 80, and the
            // main menu follows in every case.
            case 3: {
                StringBuffer alias = new StringBuffer("");
                if (fetchAliasFromServer(alias) && fetchRankingBoard(alias)) {
                    PagedListPanel.heightPercent = 95;
                    PagedListPanel.widthPercent = 95;
                    KeyState.activeDialog = new PagedListPanel(5, "".toCharArray());
                    KeyState.activeDialog.show();
                    KeyState.activeDialog = null;
                    PagedListPanel.heightPercent = 80;
                    PagedListPanel.widthPercent = 80;
                }
                System.out.println("aqui fuera : ");
                if (KeyState.activeDialog == null) {
                    System.out.println("dialog = null");
                }
                enterScreen(0);
                return;
            }
            case 4:
                openRankingWebPage();
                return;
            // About box: the MIDlet-Version application property is joined to string 3 and shown
            // in a plain panel before returning to the main menu.
            case 6: {
                StringBuffer info = new StringBuffer();
                info.append("NEENYA NINJA \n V.");
                info.append(NeenyaMIDlet.instance.getAppProperty("MIDlet-Version")).append("\n");
                KeyState.activeDialog = new PagedListPanel(0, info.append(KeyState.strings[3]).toString().toCharArray());
                KeyState.activeDialog.show();
                KeyState.activeDialog = null;
                PagedListPanel.widthPercent = 80;
                enterScreen(0);
                return;
            }
            // Hands the switch to KeyState through nextScreen 4, pendingLevel 0 and screenChanged
            // rather than through enterScreen.
            case 7:
                KeyState.nextScreen = 4;
                KeyState.keyHandled = true;
                KeyState.pendingLevel = 0;
                KeyState.screenChanged = true;
                return;
            // A negative result from the confirmation panel returns to the main menu; any other
            // result starts the story from level 0.
            case 8: {
                KeyState.activeDialog = new PagedListPanel(1, KeyState.strings[52].toCharArray());
                int result = KeyState.activeDialog.show();
                KeyState.activeDialog = null;
                if (result < 0) {
                    enterScreen(0);
                    KeyState.keyHandled = true;
                } else {
                    selectedLevel = 0;
                    enterScreen(15);
                    KeyState.keyHandled = true;
                }
                return;
            }
            // Opens the map with the level cursor on GameState.savedLevel; enterScreen does not
            // touch selectedLevel, so the order of these two steps makes no difference.
            case 9:
                enterScreen(16);
                selectedLevel = GameState.savedLevel;
                return;
            case 10:
                // Option order depends on GameState.sound: with sound 1, option 18 comes first;
                // otherwise 19 does.
                if (GameState.sound == 1) {
                    screenOptions[10][0] = 18;
                    screenOptions[10][1] = 19;
                } else {
                    screenOptions[10][0] = 19;
                    screenOptions[10][1] = 18;
                }
                handleMenuInput();
                return;
            // Screens 12 to 14 each show one help page and return to screen 5. The panel for
            // screen 14 also receives iconSprites with seven icon ids and zero offsets.
            case 12:
                KeyState.activeDialog = new PagedListPanel(0, KeyState.strings[0].toCharArray());
                KeyState.activeDialog.show();
                KeyState.activeDialog = null;
                PagedListPanel.widthPercent = 80;
                enterScreen(5);
                return;
            case 13:
                KeyState.activeDialog = new PagedListPanel(0, KeyState.strings[1].toCharArray());
                KeyState.activeDialog.show();
                KeyState.activeDialog = null;
                enterScreen(5);
                PagedListPanel.widthPercent = 80;
                return;
            case 14: {
                int[] iconIds = {10, 7, 8, 9, 3, 4, 1};
                int[] iconOffsets = {0, 0, 0, 0, 0, 0, 0};
                KeyState.activeDialog = new PagedListPanel(0, KeyState.strings[2].toCharArray(), iconSprites, iconIds, iconOffsets);
                KeyState.activeDialog.show();
                KeyState.activeDialog = null;
                enterScreen(5);
                PagedListPanel.widthPercent = 80;
                return;
            }
            // Confirm skips the story straight to the map and resets the phase so the story starts
            // from phase 0 next time.
            case 15:
                updateStoryScene();
                if (KeyState.confirmPressed) {
                    subState = 0;
                    enterScreen(16);
                    lastSubState = -1;
                }
                return;
            // There is no break here: after level selection the tick falls into default, so
            // confirm enters screen 17 and back returns to screen 0. Next and prev also move
            // selectedOption, but the row holds one entry, so it stays 0.
            case 16:
                advanceLevelSelect();

            default:
                handleMenuInput();
                return;
            // Loading screen: when it ends, the chosen level goes to KeyState as pendingLevel
            // together with nextScreen 3.
            case 17:
                loadingProgress += 50;
                if (KeyState.confirmPressed || loadingProgress > 500) {
                    loadingProgress = 0;
                    KeyState.pendingLevel = selectedLevel;
                    KeyState.nextScreen = 3;
                    KeyState.keyHandled = true;
                    KeyState.screenChanged = true;
                    return;
                }
                return;
            case 18:
                // Option 18 switches the sound to 1, and option 19 switches it back to 0 with the
                // music stopped. Both then return through screenTargets, which sends them back to
                // screen 10.
                if (GameState.sound == 0) {
                    KeyState.timeLeft = 100000L;
                    KeyState.pendingIndex = -1;
                    GameState.sound = 1;
                }
                if (screenTargets[currentScreen] >= 0) {
                    enterScreen(screenTargets[currentScreen]);
                    return;
                }
                enterScreen(screenOptions[currentScreen][selectedOption]);
                return;
            case 19:
                if (GameState.sound == 1) {
                    KeyState.stopMusic();
                    GameState.sound = 0;
                }
                if (screenTargets[currentScreen] >= 0) {
                    enterScreen(screenTargets[currentScreen]);
                    return;
                }
                enterScreen(screenOptions[currentScreen][selectedOption]);
                return;
            // Back leaves the credits at once; reaching the last phase leaves through
            // updateCreditsScene instead.
            case 20:
                updateCreditsScene();
                if (KeyState.backPressed) {
                    subState = 0;
                    lastSubState = -1;
                    enterScreen(0);
                }
                // The screen has changed only if back was pressed or the credits scroll reached
                // subState 3; only then are scores offered for upload.
                if (currentScreen != 20) {
                    uploadScores();
                    KeyState.saveProgress();
                }
                return;
            case 21:
                // Screen 21 has one option and target 28, so confirm and back both go to screen 28
                // and differ only in the sound flag they set.
                if (KeyState.confirmPressed) {
                    GameState.sound = 1;
                    handleMenuInput();
                    KeyState.saveSettings();
                }
                if (KeyState.backPressed) {
                    GameState.sound = 0;
                    handleMenuInput();
                    KeyState.saveSettings();
                }
                KeyState.languageDone = true;
                return;
            // After languageDone has been set once, later visits jump straight to screen 21. Left
            // is mapped to next and right to prev, so the horizontal keys also move through the
            // vertical list.
            case 22:
                if (KeyState.languageDone) {
                    KeyState.keyHandled = true;
                    enterScreen(21);
                    return;
                }
                if (KeyState.leftPressed) {
                    KeyState.nextPressed = true;
                }
                if (KeyState.rightPressed) {
                    KeyState.prevPressed = true;
                }
                handleMenuInput();
                // handleMenuInput entered 23 + row through confirm or back. The row is remapped
                // through languageOrder so it picks the language drawn there: row 0 becomes screen
                // 24 and language index 1. currentScreen is set directly, and the 23 to 27 case on
                // the next tick saves the choice.
                if (currentScreen != 22) {
                    currentScreen = 23 + languageOrder[currentScreen - 23];
                    GameState.languageIndex = currentScreen - 23;
                    KeyState.restartClock();
                    KeyState.selectLanguage(KeyState.languageSlots[GameState.languageIndex]);
                    KeyState.restartClock();
                }
                return;
            // Applies and stores the language. The first time through, screen 21 comes next; once
            // languageDone is set, it returns to screen 2, from which screen 11 reaches this
            // language list again.
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                GameState.languageIndex = currentScreen - 23;
                KeyState.saveSettings();
                KeyState.selectLanguage(KeyState.languageSlots[GameState.languageIndex]);
                if (!KeyState.languageDone) {
                    enterScreen(21);
                    break;
                } else {
                    enterScreen(2);
                    break;
                }
            // Entered from screen 21. It moves to the main menu on its first update whatever the
            // input, so its splash and string 23 are drawn only until then.
            case 28:
                handleMenuInput();
                enterScreen(0);
                return;
            case 56:
                return;
        }
    }

    /**
     * Story in three phases: phase 0 scrolls string 4 at the slow step, phase 1 goes on with
     * string 5 at the fast step, and phase 2 opens the map.
     */
    private static void updateStoryScene() {
        switch (subState) {
            case 0:
                if (lastSubState != subState) {
                    // Entering phase 0 offers a score upload and resets progress before the story
                    // text is set.
                    uploadScores();
                    KeyState.resetProgress();
                    resetScrollOffset();
                    // The duration in ms is 2252800 divided by the step 250 * speed >> 10. With
                    // speed 1024 the step is 250 and the duration is 9011 ms, which is 180 frames
                    // of 50 ms. Speed must be at least 5 for the divisor to be nonzero.
                    setScrollText(KeyState.strings[4], 2252800 / (250 * GameState.speed >> 10));
                    lastSubState = subState;
                    KeyState.keyHandled = false;
                }
                advanceSlowScroll();
                scrollTextUp();
                break;
            case 1:
                if (lastSubState != subState) {
                    setScrollText(KeyState.strings[5], 2252800 / (400 * GameState.speed >> 10));
                    lastSubState = subState;
                }
                advanceFastScroll();
                scrollTextUp();
                break;
            case 2:
                subState = 0;
                lastSubState = -1;
                enterScreen(16);
                break;
        }
    }

    /**
     * Credits in four phases: strings 7 and 8 scroll in turn under startImage, phase 2 keeps
     * string 8 scrolling for another stretch, and phase 3 returns to the main menu.
     */
    private static void updateCreditsScene() {
        switch (subState) {
            case 0:
                if (lastSubState != subState) {
                    resetCreditsOffset();
                    setScrollText(KeyState.strings[7], 2252800 / (250 * GameState.speed >> 10));
                    lastSubState = subState;
                }
                advanceScrollPhaseOne();
                scrollTextUp();
                break;
            case 1:
                if (lastSubState != subState) {
                    setScrollText(KeyState.strings[8], 2252800 / (250 * GameState.speed >> 10));
                    lastSubState = subState;
                }
                advanceScrollPhaseTwo();
                scrollTextUp();
                break;
            case 2:
                advanceScrollPhaseThree();
                scrollTextUp();
                break;
            case 3:
                lastSubState = -1;
                subState = 0;
                enterScreen(0);
                break;
        }
    }

    private static void resetScrollOffset() {
        scrollOffset = -10240;
    }

    private static void resetCreditsOffset() {
        scrollOffset = -10240;
    }

    /**
     * With speed 1024 the step is 250, so climbing from -40 pixels to above 176 takes (177 * 256 +
     * 10240) / 250 rounded up, which is 223 ticks.
     */
    private static void advanceScrollPhaseOne() {
        // Unlike the story scroll, the credits scroll step follows GameState.speed.
        scrollOffset += (250 * GameState.speed >> 10);
        if (scrollOffset >> 8 > 176) {
            lastSubState = subState;
            subState = 1;
            scrollOffset = -10240;
        }
    }

    /**
     * Same step as phase one, but with a threshold of 88 pixels, which takes 133 ticks at speed
     * 1024. The offset is reset before the switch, so phase three also starts at -40.
     */
    private static void advanceScrollPhaseTwo() {
        scrollOffset += (250 * GameState.speed >> 10);
        if (scrollOffset >> 8 > 88) {
            scrollOffset = -10240;
            lastSubState = subState;
            subState = 2;
        }
    }

    /**
     * Does not reset scrollOffset; phase 3 returns to the main menu on the next update.
     */
    private static void advanceScrollPhaseThree() {
        scrollOffset += (250 * GameState.speed >> 10);
        if (scrollOffset >> 8 > 88) {
            lastSubState = subState;
            subState = 3;
        }
    }

    /**
     * Text is drawn first because drawScrollText clears the whole screen; the header image then
     * covers the top. Phase 3 draws nothing.
     */
    private static void drawCreditsFrame(Graphics g) {
        switch (subState) {
            case 0:
                drawScrollText(g, bottomBarHeight);
                drawHeaderImage(g, true);
                return;
            case 1:
                drawScrollText(g, bottomBarHeight);
                drawHeaderImage(g, true);
                return;
            case 2:
                drawScrollText(g, bottomBarHeight);
                drawHeaderImage(g, true);
                return;
        }
    }

    private static void drawStoryFrame(Graphics g) {
        switch (subState) {
            case 0:
                drawScrollText(g, bottomBarHeight);
                drawHeaderImage(g, false);
                return;
            case 1:
                drawScrollText(g, bottomBarHeight);
                drawHeaderImage(g, false);
                return;
        }
    }

    /**
     * Wraps the text to the width between two margins and derives the per-tick step from its
     * height. Example: a 12 pixel line and 10 lines give (10 + 2) * 12 = 144 pixels. 9011 ms is
     * 180 frames, so scrollStep is 144 * 256 / 180 = 204, about 0.8 pixels per tick. durationMs
     * must be at least 50 so that frameCount is nonzero.
     */
    private static void setScrollText(String text, int durationMs) {
        textMargin = interfaceSprites.frameWidth(1) + 6;
        textAreaWidth = 176 - textMargin * 2;
        textLineOffsets = KeyState.whiteFont.wrap(text.toCharArray(), textAreaWidth);
        int totalHeight = (KeyState.whiteFont.height + KeyState.whiteFont.lineSpacing) * (textLineOffsets.length + 2);
        textChars = text.toCharArray();
        // The duration is counted in 50 ms frames
        int frameCount = durationMs / 50;
        scrollStep = (totalHeight << 8) / frameCount;
        // Starts two line heights down, in 8.8 fixed point.
        scrollRemaining = ((KeyState.whiteFont.height + KeyState.whiteFont.lineSpacing) * 2) << 8;
    }

    private static void scrollTextUp() {
        scrollRemaining -= scrollStep;
    }

    /**
     * Draws the wrapped text one page at a time. The page index comes from scrollRemaining, so the
     * text jumps by whole pages instead of sliding.
     */
    private static void drawScrollText(Graphics g, int topY) {
        int lineHeight = KeyState.whiteFont.height + KeyState.whiteFont.lineSpacing;
        // Counts the lines that fit between textTop and the bottom of the 208 pixel screen, keeps
        // at least two, then trims: five or more lose two, and four loses one. With topY 115 and a
        // 12 pixel line, 67 / 12 = 5, which gives 3 lines.
        int lines = (208 - (topY + 4 + 22)) / lineHeight;
        if (lines < 2) {
            lines = 2;
        }
        if (lines >= 5) {
            lines -= 2;
        } else if (lines > 3) {
            lines--;
        }
        int pageIndex = (scrollRemaining >> 8) / lineHeight / lines;
        int firstLine = pageIndex * lines;
        int pageOffsetY = firstLine * lineHeight;
        int textTop = topY + 4 + 22;
        // The whole screen is cleared before clipping to the text box, and the clip is widened
        // again afterwards so the corner frame can be drawn.
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setClip(textMargin, textTop, textAreaWidth, lines * lineHeight);
        if (textLineOffsets != null) {
            KeyState.whiteFont.drawLayout(g, textChars, textMargin, textTop + pageOffsetY + 4, textAreaWidth, 1000, 17, textLineOffsets);
        }
        g.setClip(0, 0, 176, 208);
        interfaceSprites.drawFrame(g, 0, 3, 208 - interfaceSprites.frameHeight(0) - 3, (byte) 0);
    }

    /**
     * Anchor 20 is TOP | LEFT in MIDP Graphics, so the image's top-left corner sits at (0, 26),
     * just below the black 26 pixel strip.
     */
    private static void drawHeaderImage(Graphics g, boolean isStart) {
        Image img = isStart ? startImage : finalImage;
        g.setColor(0);
        g.fillRect(0, 0, 176, 26);
        g.drawImage(img, 0, 26, 20);
    }

    /**
     * Uses a fixed step of 250 whatever the speed. The offset is not reset on the switch, so phase
     * 1 picks up at about 177 pixels and runs on to 352.
     */
    private static void advanceSlowScroll() {
        scrollOffset += 250;
        if (scrollOffset >> 8 > 176) {
            lastSubState = subState;
            subState = 1;
        }
    }

    /**
     * At 400 per tick from about 177 pixels, passing 352 takes about 113 more ticks. The offset is
     * then reset for the next visit.
     */
    private static void advanceFastScroll() {
        scrollOffset += 400;
        if (scrollOffset >> 8 > 352) {
            lastSubState = subState;
            subState = 2;
            scrollOffset = -10240;
        }
    }

    /**
     * Menu step for the current screen. Confirm and back are checked in that order, and back reads
     * the tables for whatever screen confirm just entered, with selectedOption already reset to 0.
     */
    private static void handleMenuInput() {
        if (screenOptions[currentScreen] == null) {
            if (KeyState.confirmPressed) {
                enterScreen(0);
            }
            return;
        }
        if (KeyState.nextPressed) {
            // Wraps forward: with 7 options, 6 goes to 0.
            selectedOption = (selectedOption + 1) % screenOptions[currentScreen].length;
        }
        if (KeyState.prevPressed) {
            // Wraps backward: from 0 it goes to length - 1, which is 6 with 7 options.
            selectedOption = (selectedOption == 0 ? screenOptions[currentScreen].length : selectedOption) - 1;
        }
        if (KeyState.confirmPressed) {
            enterScreen(screenOptions[currentScreen][selectedOption]);
        }
        if (KeyState.backPressed) {
            byte target;
            // For example, screen 1 goes back to 0. On screen 0, whose target is -1, back enters
            // the selected option just as confirm does.
            if (screenTargets[currentScreen] >= 0) {
                target = screenTargets[currentScreen];
            } else {
                target = screenOptions[currentScreen][selectedOption];
            }
            enterScreen(target);
        }
    }

    /**
     * Each sheet is loaded once, only for screens listed in its resourceScreens slot, and kept
     * afterwards. An exception ends the loads for this call, and whatever is still null is tried
     * again on the next enterScreen.
     */
    private static void loadResources(int screenId) {
        try {
            if (IconSet.iconSheet == null && isNeededOnScreen(0, screenId)) {
                IconSet.iconSheet = new ItemFont(TextLayout.resources().readBytes("obj0.aej"), 0);
            }
            // Copied on every call, even while the IconSet sheet is still null, so the field
            // always matches IconSet after a load.
            iconSprites = IconSet.iconSheet;
            if (IconSet.heroSheet == null && isNeededOnScreen(1, screenId)) {
                IconSet.heroSheet = new ItemFont(TextLayout.resources().readBytes("obj2.aej"), 0);
            }
            heroSprites = IconSet.heroSheet;
            // The tile sheet is kept only in IconSet; no field here receives it.
            if (IconSet.tileSheet == null && isNeededOnScreen(2, screenId)) {
                IconSet.tileSheet = new ItemFont(TextLayout.resources().readBytes("en.aej"), 0);
            }
            if (spriteSheetA == null && isNeededOnScreen(3, screenId)) {
                spriteSheetA = new ItemFont(TextLayout.resources().readBytes("obj8.aej"), 0);
            }
            if (interfaceSprites == null && isNeededOnScreen(7, screenId)) {
                interfaceSprites = new ItemFont(TextLayout.resources().readBytes("obj7.aej"), 0);
            }
            if (tileSprites == null && isNeededOnScreen(8, screenId)) {
                tileSprites = new ItemFont(TextLayout.resources().readBytes("ts5.aej"), 0);
            }
            if (mapSprites == null && isNeededOnScreen(9, screenId)) {
                // The only sheet built with 50000 as its second argument.
                mapSprites = new ItemFont(TextLayout.resources().readBytes("obj10.aej"), 50000);
            }
            // Screens 15 and 20 reset mapIndex on every entry, not just the first.
            if (isNeededOnScreen(10, screenId)) {
                mapIndex = 0;
            }
            // Called on every screen change, but it returns at once after its first success.
            loadMapPoints();
            // Image and mask failures are caught here, so the HUD font and splash below still get
            // their chance to load.
            try {
                if (finalImage == null && isNeededOnScreen(15, screenId)) {
                    finalImage = TextLayout.loadImage("Final.png").image;
                }
                if (startImage == null && isNeededOnScreen(16, screenId)) {
                    startImage = TextLayout.loadImage("Inicio.png").image;
                }
                if (IconSet.maskSheet == null && isNeededOnScreen(17, screenId)) {
                    IconSet.maskSheet = new ItemFont(TextLayout.resources().readBytes("mask.aej"), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (hudFont == null && isNeededOnScreen(12, screenId)) {
                // The HUD font is built by GameState.initHud and taken from GameState rather than
                // read from a file here.
                GameState.initHud();
                hudFont = GameState.hudFont;
            }
            if (splashImage == null && isNeededOnScreen(13, screenId)) {
                splashImage = TextLayout.loadImage("splash.png").image;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("loading");
        }
    }

    /**
     * Runs on every tick on every screen and picks the label the same way drawProgressBar does. It
     * moves left by 200 units, about 0.78 pixels, per tick; at or below 0 it adds one label width
     * plus spacing. Example: width 90 and spacing 10 add (90 + 10) << 8 = 25600, because the shift
     * binds after the addition.
     */
    private static void updateMarqueeOffset() {
        int optionIndex;
        int textIndex;
        if (screenOptions[currentScreen] == null || screenOptions[currentScreen].length == 1) {
            optionIndex = currentScreen;
        } else {
            optionIndex = screenOptions[currentScreen][selectedOption];
        }
        // A screen with no row, or with a single option, is labelled by its own id; otherwise the
        // id of the selected option picks the label.
        textIndex = 28 + textIndexMap[optionIndex];
        char[] label = KeyState.strings[textIndex].toCharArray();
        textWidth = KeyState.textFont.measureWidth(label);
        marqueeOffset -= 200;
        if (marqueeOffset <= 0) {
            marqueeOffset = (textWidth + textSpacing << 8) + marqueeOffset;
        }
    }

    /**
     * Draws the bottom menu bar: the background band, the corner arrows, the centred label and a
     * pair of selection arrows around it. The y parameter only sets the height of the label box.
     */
    private static void drawProgressBar(Graphics g, int y) {
        // Stacks up from the bottom: the corner arrow height with its 3 pixel margin, two more 3
        // pixel gaps, the selection arrow height with 6 pixels of padding, and one pixel for the
        // border.
        int barY = 208 - interfaceSprites.frameHeight(0) - 3 - 3 - interfaceSprites.frameHeight(2) - 6 - 1;
        int textY = barY + (interfaceSprites.frameHeight(2) - KeyState.textFont.height >> 1) + 3;
        // Width left for the label after one selection arrow on each side, plus 4.
        menuItemWidth = 176 - interfaceSprites.frameWidth(2) * 2 + 4;
        g.setColor(-4641044);
        g.fillRect(0, barY, 176, interfaceSprites.frameHeight(2) + 6);
        g.setColor(-16777216);
        g.drawRect(-1, barY, 177, interfaceSprites.frameHeight(2) + 6 - 1);
        g.setColor(-1);
        g.drawRect(-1, barY - 1, 177, interfaceSprites.frameHeight(2) + 6 + 1);
        if (showPrevArrow) {
            interfaceSprites.drawFrame(g, 0, 3, 208 - interfaceSprites.frameHeight(0) - 3, (byte) 0);
        }
        if (showNextArrow) {
            interfaceSprites.drawFrame(g, 6, 176 - interfaceSprites.frameWidth(0) - 3, 208 - interfaceSprites.frameHeight(0) - 3, (byte) 0);
        }
        int optionIndex;
        if (screenOptions[currentScreen] == null || screenOptions[currentScreen].length == 1) {
            optionIndex = currentScreen;
        } else {
            optionIndex = screenOptions[currentScreen][selectedOption];
        }
        String text;
        // The map labels its bar with string 25 and the 1-based level, so level index 4 is shown
        // as 5.
        if (currentScreen == 16) {
            text = KeyState.strings[25] + " " + (selectedLevel + 1);
        } else {
            text = KeyState.strings[28 + textIndexMap[optionIndex]];
        }
        int textW = KeyState.textFont.measureWidth(text.toCharArray());
        if (textW > menuItemWidth) {
            // Too wide: draw the label twice to scroll it as a marquee
            g.setClip(176 - menuItemWidth >> 1, 0, menuItemWidth, 208);
            KeyState.textFont.drawTextBox(g, text, marqueeOffset >> 8, textY, 176, 208 - y - interfaceSprites.frameHeight(2), 17);
            // The two copies are one width plus spacing apart, which makes the wrap in marqueeOffset
            // seamless: right after it, the second copy stands where the first was.
            KeyState.textFont.drawTextBox(g, text, (marqueeOffset >> 8) - textW - textSpacing, textY, 176, 208 - y - interfaceSprites.frameHeight(2), 17);
            // From here the arrows are placed as if the label were exactly the clip width, so they
            // sit at the edges of the clip.
            textW = menuItemWidth;
        } else {
            g.setClip(0, 0, 176, 208);
            KeyState.textFont.drawTextBox(g, text, 0, textY, 176, 208 - y - interfaceSprites.frameHeight(2), 17);
        }
        g.setClip(0, 0, 176, 208);
        // The arrows keep a 5 pixel gap from the label; the right one is drawn with transform 1.
        int leftArrowX = (176 - textW >> 1) - interfaceSprites.frameWidth(2) - 5;
        interfaceSprites.drawFrame(g, 2, leftArrowX, barY + 3, (byte) 0);
        int rightArrowX = (176 + textW >> 1) + 5;
        interfaceSprites.drawFrame(g, 2, rightArrowX, barY + 3, (byte) 1);
    }

    /**
     * Anchor 3 is HCENTER | VCENTER, so the splash is centred on the 176 by 208 screen.
     */
    private static void drawSplash(Graphics g) {
        g.drawImage(splashImage, 88, 104, 3);
    }

    /**
     * Draw dispatch matching updateScreen: the scenes and special screens have their own painters,
     * and every other screen is the splash with the bottom bar.
     */
    public static void drawCurrentScreen(Graphics g) {
        switch (currentScreen) {
            case 15:
                drawStoryFrame(g);
                return;
            case 16:
                drawMapBackground(g);
                return;
            case 17:
                drawLogoScreen(g);
                drawLoadingBar(g);
                return;
            case 20:
                drawCreditsFrame(g);
                return;
            case 21:
                drawConfirmScreen(g);
                return;
            case 22:
                drawLanguageMenu(g);
                return;
            case 28:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(splashImage, 88, 104, 3);
                KeyState.textFont.drawTextBox(g, KeyState.strings[23], 22, 156, 132, 52, 3);
                return;
            case 56:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                return;
            default:
                drawSplash(g);
                drawProgressBar(g, bottomBarHeight);
                return;
        }
    }

    // Loading bar with a cursor bouncing from side to side
    public static void drawLoadingBar(Graphics g) {
        int barX = 44;
        int barY = 156;
        int barW = 88;
        int barH = 7;
        int cursorColor = -256;
        int fillColor = -11849646;
        // The first call only starts the clock, so the cursor does not jump on its first frame.
        if (lastFrameTime == 0L) {
            lastFrameTime = System.currentTimeMillis();
        }
        int elapsed = (int) (System.currentTimeMillis() - lastFrameTime);
        // Elapsed milliseconds times 10 in 8.8 fixed point is about 39 pixels per second. The cap
        // of 3840 limits a single frame to 15 pixels after a stall.
        int delta = elapsed * 10;
        if (delta > 3840) {
            delta = 3840;
        }
        lastFrameTime = System.currentTimeMillis();
        animPhase += delta;
        animPhase %= 2 * 18688;
        int phaseAdvancedPixels = animPhase >> 8;
        // Folds the 0 to 145 cycle into 0 up to 73 and back. 73 plus the 15 pixel cursor equals
        // the 88 pixel bar width, so the cursor touches both ends.
        if (phaseAdvancedPixels >= 73) {
            phaseAdvancedPixels = 73 - (phaseAdvancedPixels - 73);
        }
        g.setColor(fillColor);
        g.fillRect(barX, barY, barW, barH);
        g.setColor(0);
        g.drawRect(barX, barY, barW, barH);
        g.setColor(cursorColor);
        g.fillRect(barX + phaseAdvancedPixels, barY + 1, 15, barH - 2);
        g.setColor(0);
        g.drawRect(barX + phaseAdvancedPixels, barY + 1, 15, barH - 2);
    }

    /**
     * Centres HUD animation frame 4 and, below it, tile frame 0 drawn twice side by side, the
     * second with transform 1. logoX works out to 88 for an even logoWidth and 87 for an odd one,
     * such as 11.
     */
    private static void drawLogoScreen(Graphics g) {
        g.setColor(-4641044);
        g.fillRect(0, 0, 176, 208);
        KeyState.textFont.drawTextBox(g, KeyState.strings[24], 0, 0, 176, 52, 3);
        int logoX = (176 - GameState.logoWidth >> 1) + (GameState.logoWidth >> 1);
        int logoY = (208 - tileSprites.frameHeight(0) - GameState.logoHeight >> 1) + GameState.logoHeight;
        hudFont.drawAnimFrame(g, 4, System.currentTimeMillis(), logoX, logoY, (byte) 0);
        int eyeX = 176 - tileSprites.frameWidth(0) * 2 >> 1;
        int eyeY = (208 - tileSprites.frameHeight(0) - GameState.logoHeight >> 1) + GameState.logoHeight;
        tileSprites.drawFrame(g, 0, eyeX, eyeY, (byte) 0);
        tileSprites.drawFrame(g, 0, eyeX + tileSprites.frameWidth(0), eyeY, (byte) 1);
    }

    /**
     * Reads map.gmapper once: a count byte, then four bytes per point, of which the first two (x,
     * y) are kept. A count above 127 is negative as a byte, so the allocation throws and mapPoints
     * stays null. Exceptions are swallowed; one after allocation leaves the remaining pairs at 0,
     * and the early return then keeps them.
     */
    private static void loadMapPoints() {
        if (mapPoints != null) {
            return;
        }
        try {
            byte[] rawData = TextLayout.resources().readBytes("map.gmapper");
            ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
            DataInputStream dis = new DataInputStream(bais);
            byte pointCount = dis.readByte();
            mapPoints = new byte[pointCount * 2];
            int i = 0;
            while (i < pointCount) {
                mapPoints[(i * 2) + 0] = dis.readByte();
                mapPoints[(i * 2) + 1] = dis.readByte();
                dis.readByte();
                dis.readByte();
                i++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Map screen: fills the background, draws the map sheet's animation at the screen centre with
     * time 0, then adds the level dots and the HUD with the bottom bar.
     */
    private static void drawMapBackground(Graphics g) {
        g.setColor(-12366058);
        g.fillRect(0, 0, 176, 208);
        mapSprites.drawAnimFrame(g, 0, 0L, 88, 104, (byte) 0);
        drawMapLevelDots(g);
        drawMapHud(g);
    }

    /**
     * Anchor 20 is TOP | LEFT and 24 is TOP | RIGHT, so the coin count sits top-left after icon
     * frame 8 and the score is right-aligned at x 172.
     */
    private static void drawMapHud(Graphics g) {
        IconSet.iconSheet.drawFrame(g, 8, 4, 4, (byte) 0);
        KeyState.textFont.drawText(g, "x" + GameState.coins, 4 + IconSet.iconSheet.frameWidth(8) + 4,
                (IconSet.iconSheet.frameHeight(8) - KeyState.textFont.height >> 1) + 4, 20);
        KeyState.whiteFont.drawTextBox(g, "" + GameState.score, 0, 4, 172, 208, 24);
        // The level state and rank text is centred together with icon frame 7 at the top; textW
        // measures the text alone.
        int textW = KeyState.textFont.measureWidth((GameState.getLevelState(selectedLevel) + "-" + GameState.currentRank).toCharArray());
        iconSprites.drawFrame(g, 7, 176 - iconSprites.frameWidth(7) - textW >> 1, 3, (byte) 0);
        KeyState.textFont.drawText(g, GameState.getLevelState(selectedLevel) + "-" + GameState.currentRank,
                (176 - textW + iconSprites.frameWidth(7) >> 1) + 4, (KeyState.textFont.height >> 1) + 3, 20);
        showNextArrow = true;
        showPrevArrow = true;
        drawProgressBar(g, bottomBarHeight);
    }

    /**
     * Places levelCount dots by walking mapPoints with a step of remaining points over remaining
     * levels, which spreads the levels evenly. With 30 points and 15 levels each step is 2, so
     * points 0, 2, 4 up to 28 are used. With fewer points than levels the step becomes 0 and
     * several levels share one point.
     */
    private static void drawMapLevelDots(Graphics g) {
        int startX = 176 - mapSprites.frameWidth(0) >> 1;
        int startY = 208 - mapSprites.frameHeight(0) >> 1;
        g.setColor(-65536);
        int shown = 0;
        int i = 0;
        // Spread the levels evenly over the stored map points
        while (i < mapPoints.length >> 1 && shown < levelCount) {
            // Levels past GameState.maxLevel, levels in state 3 and all other levels each get
            // their own fill colour.
            g.setColor(shown > GameState.maxLevel ? -65536 : (GameState.getLevelState(shown) == 3 ? -16711936 : -256));
            g.fillArc(startX + (mapPoints[(i * 2) + 0] & 0xFF) + 3 - 3, startY + (mapPoints[(i * 2) + 1] & 0xFF) + 0 - 6, 6, 6, 0, 360);
            g.setColor(-16777216);
            g.drawArc(startX + (mapPoints[(i * 2) + 0] & 0xFF) + 3 - 3, startY + (mapPoints[(i * 2) + 1] & 0xFF) + 0 - 6, 6, 6, 0, 360);
            // The selected level also gets interface frame 3 centred over its dot.
            if (shown == selectedLevel) {
                interfaceSprites.drawFrame(g, 3, startX + (mapPoints[(i * 2) + 0] & 0xFF) - (interfaceSprites.frameWidth(3) >> 1) + 3,
                        startY + (mapPoints[(i * 2) + 1] & 0xFF) + (interfaceSprites.frameHeight(3) >> 1) + 0 - 6, (byte) 0);
            }
            i += ((mapPoints.length >> 1) - i) / (levelCount - shown);
            shown++;
        }
    }

    /**
     * Forward wraps through levelCount but is clamped to GameState.maxLevel: with maxLevel 4,
     * moving on from 4 stays at 4. Only with maxLevel 14 does 14 wrap to 0. Backward from 0 wraps
     * to maxLevel in that case and otherwise stays at 0.
     */
    private static void advanceLevelSelect() {
        if (KeyState.nextPressed) {
            selectedLevel = (selectedLevel + 1) % levelCount;
            if (selectedLevel > GameState.maxLevel) {
                selectedLevel = GameState.maxLevel;
            }
        }
        if (KeyState.prevPressed) {
            selectedLevel--;
            if (selectedLevel < 0) {
                selectedLevel = GameState.maxLevel == levelCount - 1 ? GameState.maxLevel : 0;
            }
        }
    }

    /**
     * Screen 21's question: string 26 in the header, strings 71 and 72 at bottom-left and
     * bottom-right (anchors TOP | LEFT and TOP | RIGHT), and KeyState.languageIcon drawn through
     * icon frame 1 below the centre.
     */
    private static void drawConfirmScreen(Graphics g) {
        g.setColor(-4641044);
        g.fillRect(0, 0, 176, 208);
        g.setColor(-10743706);
        g.fillRect(0, 0, 176, 52);
        g.fillRect(0, 182, 176, 26);
        g.setColor(0);
        g.fillRect(0, 52, 176, 2);
        g.fillRect(0, 182, 176, 2);
        KeyState.textFont.drawTextBox(g, KeyState.strings[26], 0, 0, 176, 52, 3);
        KeyState.textFont.drawText(g, KeyState.strings[71], 4, 208 - KeyState.textFont.height - 4, 20);
        KeyState.textFont.drawText(g, KeyState.strings[72], 176 - 4, 208 - KeyState.textFont.height - 4, 24);
        iconSprites.drawFrameImage(g, 1, KeyState.languageIcon, 88 - iconSprites.frameOffsetX(0), (104 + heroSprites.frameHeight(1)), (byte) 0);
    }

    /**
     * Lists the five language labels in languageOrder order, starting from string 43 plus the
     * language index. The header prompt is in the language of the highlighted row, so the prompts
     * array follows language index order.
     */
    private static void drawLanguageMenu(Graphics g) {
        String[] prompts = {"SELECCIONE IDIOMA:", "CHOOSE YOUR LANGUAGE:", "SCEGLIERE LA SUA LINGUA:", "CHOISIR VOTRE LANGUE:", "W\u00c4HLEN SIE IHRE SPRACHE:"};
        // Left edge shared by all rows, centred on the width of the first label plus one selection
        // arrow.
        int leftX = 176 - KeyState.textFont.measureWidth(KeyState.strings[28 + textIndexMap[23]].toCharArray()) - interfaceSprites.frameWidth(2) - 3 >> 1;
        g.setColor(-4641044);
        g.fillRect(0, 0, 176, 208);
        g.setColor(-10743706);
        g.fillRect(0, 0, 176, 52);
        g.fillRect(0, 182, 176, 26);
        g.setColor(0);
        g.fillRect(0, 52, 176, 2);
        g.fillRect(0, 182, 176, 2);
        KeyState.textFont.drawTextBox(g, prompts[languageOrder[selectedOption]], 0, 0, 176, 52, 3);
        int totalH = (screenOptions[currentScreen].length * ((KeyState.textFont.lineSpacing * 4) + KeyState.textFont.height));
        totalH += 15;
        // The block of rows, each four line spacings plus one font height tall, plus 15, is
        // centred in the space below the 52 pixel header, less the height of arrow frame 1.
        int startY = 52 - interfaceSprites.frameHeight(1) + (208 - totalH) >> 1;
        int row = 0;
        while (row < screenOptions[currentScreen].length) {
            KeyState.textFont.drawTextBox(g, KeyState.strings[28 + textIndexMap[23] + languageOrder[row]], leftX, startY + (row * ((KeyState.textFont.lineSpacing * 4) + KeyState.textFont.height)), 176, 100, 20);
            row++;
        }
        interfaceSprites.drawFrame(g, 0, 4, 208 - interfaceSprites.frameHeight(0) - 4, (byte) 0);
        // The cursor is frame 2 with transform 1, placed left of the selected row and centred
        // vertically on a whiteFont line.
        interfaceSprites.drawFrame(g, 2, leftX - interfaceSprites.frameWidth(2) - 3, startY + (selectedOption * ((KeyState.textFont.lineSpacing * 4) + KeyState.textFont.height)) + (KeyState.whiteFont.height - interfaceSprites.frameHeight(2) >> 1), (byte) 1);
    }

    /**
     * Linear search of one slot. The slot index must be within resourceScreens or this throws.
     */
    private static boolean isNeededOnScreen(int slot, int screenId) {
        int i = 0;
        while (i < resourceScreens[slot].length) {
            if (resourceScreens[slot][i] == screenId) {
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Offers to send a nonzero score when online play is enabled; it is called when the story
     * starts and when the credits screen is left. A negative confirmation result, a missing alias
     * or a failed upload ends it without the ranking panel.
     */
    public static void uploadScores() {
        StringBuffer alias;
        if (GameState.score == 0 || !ServerClient.onlineEnabled) {
            return;
        }
        KeyState.activeDialog = new PagedListPanel(1, KeyState.strings[55].toCharArray());
        int result = KeyState.activeDialog.show();
        KeyState.activeDialog = null;
        if (result < 0) {
            return;
        }
        alias = new StringBuffer("");
        if (!fetchAliasFromServer(alias)) {
            return;
        }
        if (!downloadRankings(alias)) {
            return;
        }
        PagedListPanel.heightPercent = 95;
        PagedListPanel.widthPercent = 95;
        KeyState.activeDialog = new PagedListPanel(5, "".toCharArray());
        KeyState.activeDialog.show();
        KeyState.activeDialog = null;
        PagedListPanel.heightPercent = 80;
        PagedListPanel.widthPercent = 80;
    }

    // Builds the encrypted request and opens the ranking page in the browser
    private static void openRankingWebPage() {
        // Any failure here, such as a malformed server code or a platform request that throws,
        // returns to the main menu.
        try {
            // Payload: a short with the app id taken from the first three decimal digits of the
            // server code, the rest of the code as hex bytes, then bytes 5 and 1 and int 1001.
            // Example: a code of 012 followed by 0A0B gives 2 + 2 + 1 + 1 + 4 = 10 bytes, padded
            // to 16 and sent as 32 hex characters.
            int appId = Integer.parseInt(ServerClient.serverCode.substring(0, 3));
            byte[] codeBytes = hexToBytes(ServerClient.serverCode.substring(3));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(appId);
            dos.write(codeBytes);
            dos.write(5);
            dos.write(1);
            dos.writeInt(1001);
            byte[] encrypted = encryptBlocks(baos.toByteArray());
            String hexResult = bytesToHex(encrypted, false);
            NeenyaMIDlet.instance.platformRequest(ServerClient.serverUrl(1) + "?dat=" + hexResult);
            // Screen 7 then hands the switch to KeyState on its next update.
            enterScreen(7);
        } catch (Exception e) {
            enterScreen(0);
        }
    }

    /**
     * Reads two characters per byte. An odd trailing character is ignored, and a pair that is not
     * hex throws NumberFormatException.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    /**
     * Zero-pads the input to a multiple of 8 and enciphers each block on its own with the same
     * key: 10 bytes become two blocks, and 0 bytes give an empty array.
     */
    private static byte[] encryptBlocks(byte[] input) {
        int blockCount = input.length / 8;
        int remainder = input.length % 8;
        if (remainder > 0) {
            blockCount++;
        }
        byte[] padded = new byte[blockCount * 8];
        byte[] encrypted = new byte[padded.length];
        System.arraycopy(input, 0, padded, 0, input.length);
        int blockIdx = 0;
        while (blockIdx < blockCount) {
            byte[] ciphered = xteaBlock(padded, blockIdx * 8, false);
            System.arraycopy(ciphered, 0, encrypted, blockIdx * 8, 8);
            blockIdx++;
        }
        return encrypted;
    }

    // XTEA over one 8-byte block, words read little-endian
    private static byte[] xteaBlock(byte[] data, int offset, boolean decrypt) {
        // The top byte needs no mask, because shifting it left by 24 pushes any sign-extension
        // bits out of the int.
        int v0 = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) | (data[offset++] << 24);
        int v1 = (data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8) | ((data[offset++] & 0xFF) << 16) | (data[offset] << 24);

        if (!decrypt) {
            int remaining = 32;
            int sum = 0;
            while (remaining-- > 0) {
                // In Java + binds tighter than ^, so each half adds ((v << 4 ^ v >> 5) + v) XOR
                // (sum + key word).
                v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 3];
                sum += -1640531527;
                v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[(sum >> 11) & 3];
            }
        } else {
            // Starts from the sum that encryption ends with, 32 additions of the constant with int
            // wraparound, and undoes the rounds in reverse order, so decrypting inverts encrypting
            // under the same key.
            int sum = -1640531527 * 32;
            int remaining = 32;
            while (remaining-- > 0) {
                v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[(sum >> 11) & 3];
                sum += 1640531527;
                v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 3];
            }
        }

        // Words are written back little-endian, mirroring how they were read.
        byte[] result = new byte[8];
        result[0] = (byte) v0;
        result[1] = (byte) (v0 >>> 8);
        result[2] = (byte) (v0 >>> 16);
        result[3] = (byte) (v0 >>> 24);
        result[4] = (byte) v1;
        result[5] = (byte) (v1 >>> 8);
        result[6] = (byte) (v1 >>> 16);
        result[7] = (byte) (v1 >>> 24);
        return result;
    }

    /**
     * Example: bytes 5 and -1 give 05FF, or 05 FF followed by a trailing space when spaced is
     * true.
     */
    private static String bytesToHex(byte[] data, boolean spaced) {
        StringBuffer sb = new StringBuffer(data.length * 2);
        int i = 0;
        while (i < data.length) {
            int unsigned = data[i] & 0xFF;
            if (unsigned < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(unsigned));
            if (spaced) {
                sb.append(' ');
            }
            i++;
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Stores exactly 8 chars in record aliasn: longer names are cut and shorter ones padded with
     * zero chars, giving 16 bytes in all through writeChar.
     */
    private static void saveAlias(String alias) {
        try {
            char[] chars = new char[8];
            for (int i = 0; i < alias.length() && i < 8; i++) {
                chars[i] = alias.charAt(i);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < 8; i++) {
                dos.writeChar(chars[i]);
            }
            // DataOutputStream writes straight through to baos, so the buffer already holds all 16
            // bytes when the record is written and the streams are closed.
            ServerClient.writeRecord("aliasn", baos);
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored chars without their zero-char padding, so a cleared alias comes back
     * empty, or null when the record is missing or short.
     */
    static String loadAlias() {
        char[] chars = new char[8];
        try {
            DataInputStream dis = ServerClient.openRecord("aliasn");
            if (dis == null) {
                return null;
            }
            for (int i = 0; i < 8; i++) {
                chars[i] = dis.readChar();
            }
        } catch (Exception e) {
            return null;
        }
        return new String(chars).trim();
    }

    /**
     * Asks for a new alias in an input panel and sends it if one was typed. Returns false on a
     * negative panel result or an empty name; otherwise returns aliasRegistered after
     * sendAliasToServer.
     */
    private static boolean registerAliasFlow(StringBuffer outAlias) {
        System.out.println("registeralias");
        KeyState.activeDialog = new PagedListPanel(4, new StringBuffer().append(menuLabels[5]).append("\n........").toString().toCharArray());
        int result = KeyState.activeDialog.show();
        // resultText is read while activeDialog still holds the panel, before it is cleared.
        aliasName = KeyState.activeDialog.resultText;
        KeyState.activeDialog = null;
        System.out.println("sali");
        if (result < 0) {
            return false;
        }
        if (!aliasName.equals("")) {
            System.out.println("crea alias");
            sendAliasToServer(outAlias);
            return aliasRegistered;
        }
        return false;
    }

    /**
     * Upload body: score and maxLevel as ints, play time in whole seconds as a long (95500 ms
     * becomes 95), then byte 10.
     */
    private static void writeScoreRecord(DataOutputStream dos) throws IOException {
        dos.writeInt(GameState.score);
        dos.writeInt(GameState.maxLevel);
        dos.writeLong(GameState.playTimeMs / 1000L);
        dos.writeByte(10);
    }

    /**
     * Called only after the server accepted the upload, so a failed send keeps the score for a
     * later try.
     */
    private static void resetScore() {
        GameState.score = 0;
        GameState.playTimeMs = 0L;
    }

    /**
     * Reply: a count byte, the player's 1-based rank, then for each entry an alias read by
     * ServerClient.readString from the same input, a 3 byte code, and score and time as ints. Rows
     * are numbered from 1, and the row at the player's rank is marked as theirs.
     */
    private static void readRankingEntries(DataInputStream dis, ServerClient client) throws IOException {
        byte len = dis.readByte();
        if (len == 0) {
            rankingEntries = null;
            return;
        }
        int playerRank = dis.readInt() - 1;
        rankingEntries = new RankingEntry[len];
        int i = 0;
        while (i < rankingEntries.length) {
            rankingEntries[i] = new RankingEntry();
            rankingEntries[i].rank = i + 1;
            rankingEntries[i].alias = ServerClient.readString(client.input);
            byte[] codeBytes = new byte[3];
            dis.read(codeBytes);
            rankingEntries[i].code = new String(codeBytes);
            rankingEntries[i].score = dis.readInt();
            rankingEntries[i].time = dis.readInt();
            if (rankingEntries[i].rank - 1 == playerRank) {
                rankingEntries[i].isMine = true;
            }
            i++;
        }
        // Player ranked below the list: append their entry as an extra last row
        if (playerRank >= len) {
            // Example: 10 rows and a player rank of 25. Row 9 is relabelled 25, marked as the
            // player's and copied to a new row 10; row 9 then gets rank -1.
            RankingEntry[] extended = new RankingEntry[len + 1];
            rankingEntries[len - 1].rank = playerRank + 1;
            rankingEntries[len - 1].isMine = true;
            i = 0;
            while (i < rankingEntries.length) {
                extended[i] = rankingEntries[i];
                i++;
            }
            rankingEntries = extended;
            rankingEntries[rankingEntries.length - 1] = new RankingEntry();
            rankingEntries[rankingEntries.length - 1].alias = rankingEntries[rankingEntries.length - 2].alias;
            rankingEntries[rankingEntries.length - 1].score = rankingEntries[rankingEntries.length - 2].score;
            rankingEntries[rankingEntries.length - 1].isMine = rankingEntries[rankingEntries.length - 2].isMine;
            rankingEntries[rankingEntries.length - 1].time = rankingEntries[rankingEntries.length - 2].time;
            rankingEntries[rankingEntries.length - 1].code = rankingEntries[rankingEntries.length - 2].code;
            rankingEntries[rankingEntries.length - 1].rank = rankingEntries[rankingEntries.length - 2].rank;
            rankingEntries[rankingEntries.length - 2].rank = -1;
        }
    }

    /**
     * Ranking board request body: requestType, then byte 10. The warning does not stop an unknown
     * type from being sent.
     */
    private static void writeRequestType(DataOutputStream dos) throws IOException {
        switch (requestType) {
            case 1:
            case 2:
                break;
            default:
                System.out.println("NO PUEDES HACER ESTE TIPO DE PETICI\u00d3N EN ESTE JUEGO");
                break;
        }
        dos.writeByte(requestType);
        dos.writeByte(10);
    }

    /**
     * Resolves the player's alias. The zedalias application property wins and is saved; otherwise
     * the stored record is used. With neither, the player is asked, and a request loop runs until
     * a zero result code leads to alias entry or handleServerResponse stops it. Returns true only
     * for an alias of at least 3 characters.
     */
    private static boolean fetchAliasFromServer(StringBuffer alias) {
        String appAlias = NeenyaMIDlet.instance.getAppProperty("zedalias");
        if (appAlias == null) {
            appAlias = loadAlias();
        } else {
            saveAlias(appAlias);
        }
        if (appAlias != null) {
            alias.append(appAlias);
        }
        if (alias.toString().equals("")) {
            KeyState.activeDialog = new PagedListPanel(1, menuLabels[2].toCharArray());
            int result = KeyState.activeDialog.show();
            KeyState.activeDialog = null;
            if (result < 0) {
                return false;
            }
            ServerClient client = null;
            try {
                boolean done = false;
                while (!done) {
                    // Each pass uses a new client whose run happens on a worker thread while a
                    // type 3 panel, given that thread, is shown.
                    client = new ServerClient(3, new ByteArrayOutputStream());
                    Thread work = new Thread(client);
                    work.start();
                    KeyState.activeDialog = new PagedListPanel(3, menuLabels[8].toCharArray(), work);
                    KeyState.activeDialog.show();
                    KeyState.activeDialog = null;
                    if (client.resultCode == 0) {
                        // On a zero result code the buffer is emptied, and the alias entry flow
                        // decides the outcome.
                        alias.delete(0, alias.length());
                        if (client.input != null) {
                            client.input.close();
                        }
                        if (client.connection != null) {
                            client.connection.close();
                        }
                        System.gc();
                        return registerAliasFlow(alias);
                    }
                    // False from handleServerResponse repeats the request with a fresh client.
                    done = handleServerResponse(alias, client);
                    if (client.input != null) {
                        client.input.close();
                    }
                    if (client.connection != null) {
                        client.connection.close();
                    }
                    System.gc();
                }
            } catch (Exception e) {
                // Any exception in the loop closes the open reply and connection and shows string
                // 7 prefixed with -6.
                closeClient(client);
                KeyState.activeDialog = new PagedListPanel(0, new StringBuffer().append("-6: ").append(menuLabels[7]).toString().toCharArray());
                KeyState.activeDialog.show();
                KeyState.activeDialog = null;
            }
        }
        // Example: a stored alias AB fails this check even though no request was made.
        if (alias.length() < 3) {
            return false;
        }
        return true;
    }

    /**
     * Sends aliasName as the request body, through String.getBytes with the platform default
     * encoding, and retries while handleServerResponse returns false. On a zero result code the
     * buffer takes the new name, the name is saved and aliasRegistered is set.
     */
    private static void sendAliasToServer(StringBuffer alias) {
        ServerClient client = null;
        try {
            boolean finished = false;
            while (!finished) {
                client = new ServerClient(2, new ByteArrayOutputStream());
                Thread work = new Thread(client);
                // The body is written before the worker thread starts.
                client.output.write(aliasName.getBytes());
                work.start();
                KeyState.activeDialog = new PagedListPanel(3, menuLabels[6].toCharArray(), work);
                KeyState.activeDialog.show();
                KeyState.activeDialog = null;
                if (client.resultCode == 0) {
                    alias.delete(0, alias.length());
                    alias.insert(0, aliasName);
                    aliasRegistered = true;
                    saveAlias(alias.toString());
                    finished = true;
                } else {
                    finished = handleServerResponse(alias, client);
                }
                if (client.input != null) {
                    client.input.close();
                }
                if (client.connection != null) {
                    client.connection.close();
                }
                System.gc();
            }
        } catch (Exception e) {
            closeClient(client);
            KeyState.activeDialog = new PagedListPanel(0, new StringBuffer().append("-6: ").append(menuLabels[7]).toString().toCharArray());
            KeyState.activeDialog.show();
            KeyState.activeDialog = null;
        }
    }

    /**
     * Uploads the score record and parses the returned ranking. rankingEntries is cleared first,
     * so only a successful parse with at least one row returns true; an empty list still clears
     * the score but returns false.
     */
    private static boolean downloadRankings(StringBuffer alias) {
        ServerClient client = null;
        try {
            rankingEntries = null;
            boolean finished = false;
            while (!finished) {
                client = new ServerClient(0, new ByteArrayOutputStream());
                Thread work = new Thread(client);
                DataOutputStream dos = new DataOutputStream(client.output);
                writeScoreRecord(dos);
                work.start();
                KeyState.activeDialog = new PagedListPanel(3, menuLabels[6].toCharArray(), work);
                KeyState.activeDialog.show();
                KeyState.activeDialog = null;
                // The body stream is closed only after the request has run.
                dos.close();
                if (client.resultCode == 0) {
                    DataInputStream dis = new DataInputStream(client.input);
                    readRankingEntries(dis, client);
                    resetScore();
                    finished = true;
                } else {
                    finished = handleServerResponse(alias, client);
                }
                if (client.input != null) {
                    client.input.close();
                }
                if (client.connection != null) {
                    client.connection.close();
                }
                System.gc();
            }
        } catch (Exception e) {
            closeClient(client);
            KeyState.activeDialog = new PagedListPanel(0, new StringBuffer().append("-6: ").append(menuLabels[7]).toString().toCharArray());
            KeyState.activeDialog.show();
            KeyState.activeDialog = null;
            rankingEntries = null;
        }
        if (rankingEntries == null) {
            return false;
        }
        return true;
    }

    /**
     * Works like downloadRankings but sends no score: the body is the request type, and the score
     * stays untouched.
     */
    private static boolean fetchRankingBoard(StringBuffer alias) {
        rankingEntries = null;
        boolean finished = false;
        ServerClient client = null;
        try {
            while (!finished) {
                client = new ServerClient(1, new ByteArrayOutputStream());
                Thread work = new Thread(client);
                DataOutputStream dos = new DataOutputStream(client.output);
                writeRequestType(dos);
                work.start();
                KeyState.activeDialog = new PagedListPanel(3, menuLabels[6].toCharArray(), work);
                KeyState.activeDialog.show();
                KeyState.activeDialog = null;
                dos.close();
                if (client.resultCode == 0) {
                    DataInputStream dis = new DataInputStream(client.input);
                    System.out.println("1.2-");
                    readRankingEntries(dis, client);
                    finished = true;
                } else {
                    System.out.println("2");
                    finished = handleServerResponse(alias, client);
                }
                if (client.input != null) {
                    client.input.close();
                }
                if (client.connection != null) {
                    client.connection.close();
                }
                System.gc();
            }
        } catch (Exception e) {
            closeClient(client);
            KeyState.activeDialog = new PagedListPanel(0, new StringBuffer().append("-6: ").append(menuLabels[7]).toString().toCharArray());
            KeyState.activeDialog.show();
            KeyState.activeDialog = null;
            rankingEntries = null;
        }
        if (rankingEntries == null) {
            return false;
        }
        return true;
    }

    // Closes the reply and the connection of a request that a failure cut short
    private static void closeClient(ServerClient client) {
        // Handles a failure before the first client was built, and ignores errors raised while
        // closing.
        try {
            if (client != null && client.input != null) {
                client.input.close();
            }
            if (client != null && client.connection != null) {
                client.connection.close();
            }
        } catch (IOException e) {
        }
    }

    // Returns true when the request loop should stop, false to retry
    private static boolean handleServerResponse(StringBuffer alias, ServerClient client) throws Exception {
        switch (client.resultCode) {
            // Code 1 shows label 9 and stops.
            case 1: {
                KeyState.activeDialog = new PagedListPanel(0, menuLabels[9].toCharArray());
                KeyState.activeDialog.show();
                KeyState.activeDialog = null;
                return true;
            }
            // Code 2 shows label 10 and then runs alias registration, whose own requests may nest
            // another response loop inside this one.
            case 2: {
                KeyState.activeDialog = new PagedListPanel(0, menuLabels[10].toCharArray());
                KeyState.activeDialog.show();
                KeyState.activeDialog = null;
                registerAliasFlow(alias);
                return true;
            }
            // Code 3 reads a suggested alias and offers it. Declining runs registration and clears
            // aliasRegistered; accepting stores it in aliasName and retries, so sendAliasToServer
            // then sends the suggestion.
            case 3: {
                String candidate = ServerClient.readString(client.input).toUpperCase();
                KeyState.activeDialog = new PagedListPanel(1, new StringBuffer().append(menuLabels[11]).append(" ").append(candidate).toString().toCharArray());
                int result = KeyState.activeDialog.show();
                KeyState.activeDialog = null;
                if (result < 0) {
                    registerAliasFlow(alias);
                    aliasRegistered = false;
                    return true;
                }
                aliasName = candidate;
                aliasRegistered = true;
                break;
            }
            // Code 4: the server's alias replaces the buffer and the stored record.
            case 4: {
                String newAlias = ServerClient.readString(client.input).toUpperCase();
                KeyState.activeDialog = new PagedListPanel(0, new StringBuffer().append(menuLabels[13]).append(" ").append(newAlias).toString().toCharArray());
                KeyState.activeDialog.show();
                KeyState.activeDialog = null;
                alias.delete(0, alias.length());
                alias.insert(0, newAlias);
                saveAlias(alias.toString());
                return true;
            }
            // Code 5 shows label 12, clears aliasName and stops.
            case 5: {
                KeyState.activeDialog = new PagedListPanel(0, menuLabels[12].toCharArray());
                KeyState.activeDialog.show();
                KeyState.activeDialog = null;
                aliasName = "";
                return true;
            }
            // Code 6 reads one more byte from the reply and shows it as a signed error number with
            // a retry question. A negative panel result stops and clears aliasName; any other
            // result retries.
            case 6: {
                KeyState.activeDialog = new PagedListPanel(1, new StringBuffer().append(String.valueOf((byte) client.input.read())).append(": ").append(menuLabels[7]).append(". ").append(menuLabels[14]).toString().toCharArray());
                int result = KeyState.activeDialog.show();
                KeyState.activeDialog = null;
                if (result < 0) {
                    aliasName = "";
                    return true;
                }
                break;
            }
            // Code 7 wipes the stored alias either way. A non-negative answer also starts
            // registration; a negative one clears aliasName.
            case 7: {
                KeyState.activeDialog = new PagedListPanel(1, menuLabels[1].toCharArray());
                int result = KeyState.activeDialog.show();
                KeyState.activeDialog = null;
                if (result >= 0) {
                    alias.delete(0, alias.length());
                    saveAlias(alias.toString());
                    registerAliasFlow(alias);
                } else {
                    aliasName = "";
                    alias.delete(0, alias.length());
                    saveAlias(alias.toString());
                }
                return true;
            }
            // Any other code shows the same retry question as code 6, without a number.
            default: {
                KeyState.activeDialog = new PagedListPanel(1, new StringBuffer().append(menuLabels[7]).append(". ").append(menuLabels[14]).toString().toCharArray());
                int result = KeyState.activeDialog.show();
                KeyState.activeDialog = null;
                if (result < 0) {
                    aliasName = "";
                    return true;
                }
                break;
            }
        }
        return false;
    }
}
