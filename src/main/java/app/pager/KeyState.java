/*
 * The game's canvas and its thread. Key events arrive on the phone's event thread and only set
 * bits in keysDown and keysPressed; once per 50 ms step, poll turns them into the public flags
 * that the level and the screens read. run loads the settings, progress, language and server
 * properties, enters the first screen and shows the canvas, then loops: catch up on steps, act on
 * a requested screen change, repaint, sleep. paint draws the running level or else the current
 * screen, with any open dialog on top.
 */
package app.pager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import z.playw.neenya.NeenyaMIDlet;

/**
 * The game canvas and its loop, the key flags of one 50 ms step, the strings and the settings.
 */
public final class KeyState extends Canvas implements Runnable {

    public static KeyState instance;

    /**
     * The second argument is the colour; whiteFont's -1 sets all colour bits, which
     * Graphics.setColor draws as white.
     */
    public static TextFont defaultFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0);
    public static TextFont smallFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0);
    public static TextFont textFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0);
    public static TextFont whiteFont = new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), -1);

    /**
     * Filled by selectLanguage; any index the language file leaves out becomes "".
     */
    public static String[] strings = new String[73];
    /**
     * GameState.languageIndex picks the slot, and the slot plus ".txt" names the language file.
     */
    public static final String[] languageSlots = {"es", "en", "it", "fr", "de"};
    public static int languageIcon;
    public static boolean languageDone = false;
    public static boolean hasSavedGame = false;

    /**
     * These flags hold for one step only, as poll rewrites all of them each step.
     */
    public static boolean confirmPressed;
    public static boolean backPressed;
    public static boolean clearPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean prevPressed;
    public static boolean nextPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean scrollUpPressed;
    public static boolean scrollDownPressed;
    /**
     * Set by a screen that has used the keys; run then makes the next poll drop all keys.
     */
    public static boolean keyHandled;
    public static boolean inputEnabled = true;
    public static boolean releasing;
    public static TextInput textInput = new TextInput();

    public static PagedListPanel activeDialog;
    public static LevelPlay level;
    public static long lastTickTime;
    public static boolean screenChanged;
    /**
     * Read by run once screenChanged is set: 4 quits the game, 3 starts LevelPlay with
     * pendingLevel.
     */
    public static int nextScreen;
    public static int pendingLevel;
    public static long timeLeft;
    public static int pendingIndex;

    /**
     * One bit per key, so several keys can be held at once.
     */
    private static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_FIRE = 16, KEY_SOFT_LEFT = 32, KEY_SOFT_RIGHT = 64;
    private static int keysDown;
    /**
     * Collects presses since the last poll, so a key pressed and released between two steps still
     * counts once.
     */
    private static int keysPressed;
    private boolean running = true;

    protected void keyPressed(int keyCode) {
        // While text is entered, letters and digits go into its buffer
        if (textInput.active && ((keyCode >= '0' && keyCode <= '9') || (keyCode >= 'A' && keyCode <= 'Z') || (keyCode >= 'a' && keyCode <= 'z'))) {
            // Typed characters go only into the buffer and never become key flags.
            textInput.buffer.append((char) keyCode);
            return;
        }
        int key = keyBit(keyCode);
        keysDown |= key;
        keysPressed |= key;
    }

    protected void keyReleased(int keyCode) {
        // Only keysDown is cleared; a press not yet polled still counts in keysPressed.
        keysDown &= ~keyBit(keyCode);
    }

    private int keyBit(int keyCode) {
        switch (keyCode) {
            // Raw key codes are checked before getGameAction, so these keys map to the soft-key
            // bits whatever game action the phone gives them.
            case -6:
                return KEY_SOFT_LEFT;
            case -7:
            case -8:
                return KEY_SOFT_RIGHT;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return KEY_UP;
            case DOWN:
                return KEY_DOWN;
            case LEFT:
                return KEY_LEFT;
            case RIGHT:
                return KEY_RIGHT;
            case FIRE:
                return KEY_FIRE;
        }
        // Unmapped keys give 0, which leaves both masks unchanged.
        return 0;
    }

    /**
     * Turns the keys pressed since the last step into this step's flags. With releasing set, all
     * flags and the keys still down are dropped.
     */
    public static void poll() {
        int pressed = keysPressed;
        keysPressed = 0;
        if (releasing) {
            releasing = false;
            keysDown = 0;
            pressed = 0;
        }
        // Adding pressed makes a key that was pressed and released within one step count as held
        // for that step too.
        int held = keysDown | pressed;
        confirmPressed = (pressed & KEY_FIRE) != 0;
        backPressed = (pressed & KEY_SOFT_LEFT) != 0;
        clearPressed = (pressed & KEY_SOFT_RIGHT) != 0;
        // prev and next are the same edges as up and down.
        upPressed = prevPressed = (pressed & KEY_UP) != 0;
        downPressed = nextPressed = (pressed & KEY_DOWN) != 0;
        leftPressed = (pressed & KEY_LEFT) != 0;
        rightPressed = (pressed & KEY_RIGHT) != 0;
        scrollUpPressed = (held & KEY_UP) != 0;
        scrollDownPressed = (held & KEY_DOWN) != 0;
    }

    public void run() {
        // Settings come first because selectLanguage needs their languageIndex; the progress is
        // loaded before the first screen is entered.
        readSettings();
        GameState.load();
        selectLanguage(languageSlots[GameState.languageIndex]);
        ServerClient.readProperties();
        GameScreens.initScreenZeroOptions();
        GameScreens.enterScreen(GameScreens.currentScreen);
        // The canvas appears only once the first screen is ready.
        javax.microedition.lcdui.Display.getDisplay(NeenyaMIDlet.instance).setCurrent(this);
        serviceRepaints();
        // The clock starts after loading, so the loading time is not caught up with steps.
        lastTickTime = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // One step for every 50 ms of wall time, as PagedListPanel.show() runs its own
            while (lastTickTime < now && !screenChanged) {
                poll();
                Ticker.tick();
                lastTickTime += 50;
                // A running level takes every step; screens update only while inputEnabled is set.
                if (level != null) {
                    level.update();
                } else if (inputEnabled) {
                    GameScreens.updateScreen();
                }
                // A screen that took the keys drops those still held
                if (keyHandled) {
                    keyHandled = false;
                    releasing = true;
                }
            }
            if (screenChanged) {
                screenChanged = false;
                // 4 stores the settings and ends the MIDlet; 3 starts the level in pendingLevel.
                if (nextScreen == 4) {
                    running = false;
                    saveSettings();
                    NeenyaMIDlet.instance.notifyDestroyed();
                } else if (nextScreen == 3) {
                    level = new LevelPlay(pendingLevel);
                }
            }
            Ticker.flush();
            // serviceRepaints waits for the paint asked for by Ticker.flush, so each pass draws
            // one finished frame.
            serviceRepaints();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (level != null) {
            level.paint(g);
        } else {
            GameScreens.drawCurrentScreen(g);
        }
        // A local copy keeps the null check and the paint on the same dialog even if the field
        // changes in between.
        PagedListPanel dialog = activeDialog;
        if (dialog != null) {
            dialog.paint(g);
        }
    }

    /**
     * Loads the strings and menu labels of one language from its UTF-8 file: "N=text" for
     * strings[N], "mN=text" for menuLabels[N], "\n" for a line break.
     */
    public static void selectLanguage(String slot) {
        // Fresh arrays, so strings the new file lacks become "" instead of keeping the old
        // language's text.
        String[] loaded = new String[strings.length];
        String[] labels = new String[15];
        try {
            String text = new String(TextLayout.resources().readBytes(slot + ".txt"), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                start = end + 1;
                int equals = line.indexOf('=');
                // Lines with no '=' or starting with '=' are skipped; a bad index throws, and the
                // lines after it are lost while the earlier ones are kept.
                if (equals > 0) {
                    StringBuffer value = new StringBuffer(line.substring(equals + 1));
                    // Scanning from the end keeps the indices still to be checked valid after each
                    // deletion; "a\nb" as four characters becomes "a", a line break, "b".
                    for (int i = value.length() - 2; i >= 0; i--) {
                        if (value.charAt(i) == '\\' && value.charAt(i + 1) == 'n') {
                            value.delete(i, i + 2).insert(i, '\n');
                        }
                    }
                    // For example "m2=Play" sets menuLabels[2], while "12=Score" sets strings[12].
                    if (line.charAt(0) == 'm') {
                        labels[Integer.parseInt(line.substring(1, equals))] = value.toString();
                    } else {
                        loaded[Integer.parseInt(line.substring(0, equals))] = value.toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int i = 0; i < loaded.length; i++) {
            strings[i] = loaded[i] == null ? "" : loaded[i];
        }
        for (int i = 0; i < labels.length; i++) {
            labels[i] = labels[i] == null ? "" : labels[i];
        }
        GameScreens.menuLabels = labels;
        // The icon follows GameState.languageIndex, not the slot that was passed in.
        languageIcon = GameState.languageIndex;
    }

    // Restarts the step clock, so a slow load is not caught up with steps afterwards
    public static void restartClock() {
        lastTickTime = System.currentTimeMillis();
    }

    // Writes the settings record: language, sound and whether the language was chosen
    public static void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The byte order here must match readSettings.
            dos.writeByte(GameState.languageIndex);
            dos.writeByte(GameState.sound);
            dos.writeBoolean(languageDone);
            ServerClient.writeRecord("settings", baos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readSettings() {
        try {
            DataInputStream dis = ServerClient.openRecord("settings");
            if (dis != null) {
                // With no settings record, the defaults stay, so the language is not yet chosen.
                GameState.languageIndex = dis.readByte();
                GameState.sound = dis.readByte();
                languageDone = dis.readBoolean();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A new game: progress cleared and written
    public static void resetProgress() {
        // reset only clears memory; save makes the empty progress permanent.
        GameState.reset();
        GameState.save();
    }

    // After the credits: the progress, with the uploaded score cleared, is written
    public static void saveProgress() {
        GameState.save();
    }

    // No tune ships, so there is none to stop
    public static void stopMusic() {
    }
}
