/*
 * Keeps the player's progress as static fields shared by the screens and the level code. load
 * reads the "game" record in exactly the order save writes it: one state byte per level, the
 * highest reached level and the saved level as single bytes, the score, the play time in ms as a
 * long, then the coins. Both set KeyState.hasSavedGame only after the whole record has been read
 * or written; any error is just printed.
 */
package app.pager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The player's progress and settings, and the game record that keeps the progress.
 */
public final class GameState {

    /**
     * Indexes KeyState.languageSlots; it is kept in the settings record, not in the game record.
     */
    public static int languageIndex = 0;
    // 1 on, 0 off
    public static int sound = 0;
    // 1024 is normal speed
    public static int speed = 1024;
    public static int savedLevel;
    public static int maxLevel;
    public static int score;
    public static long playTimeMs;
    public static int coins;
    public static int currentRank;
    /**
     * Sized by GameScreens.levelCount; load reads exactly that many bytes, so the count must equal
     * the one the record was written with.
     */
    public static byte[] levelStates = new byte[GameScreens.levelCount];

    public static ItemFont hudFont;
    public static int logoWidth;
    public static int logoHeight;

    // 3 is cleared
    public static int getLevelState(int level) {
        return levelStates[level];
    }

    // The HUD sheet; its animation 4 is the logo of the loading screen
    public static void initHud() throws Exception {
        // The logo size comes from frame 4 of the HUD sheet.
        hudFont = new ItemFont(TextLayout.resources().readBytes("hud.aej"), 0);
        logoWidth = hudFont.frameWidth(4);
        logoHeight = hudFont.frameHeight(4);
    }

    public static void reset() {
        // Clears the progress in memory only; nothing is stored until save runs.
        levelStates = new byte[GameScreens.levelCount];
        maxLevel = 0;
        savedLevel = 0;
        score = 0;
        playTimeMs = 0L;
        coins = 0;
    }

    public static void load() {
        try {
            // Null means nothing was saved yet: the defaults stay and hasSavedGame stays false.
            DataInputStream dis = ServerClient.openRecord("game");
            if (dis == null) {
                return;
            }
            dis.readFully(levelStates);
            // Each is stored as one byte, so values above 127 would read back negative.
            maxLevel = dis.readByte();
            savedLevel = dis.readByte();
            score = dis.readInt();
            playTimeMs = dis.readLong();
            coins = dis.readInt();
            KeyState.hasSavedGame = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void save() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.write(levelStates);
            dos.writeByte(maxLevel);
            dos.writeByte(savedLevel);
            dos.writeInt(score);
            dos.writeLong(playTimeMs);
            dos.writeInt(coins);
            // Replaces the store's single record, so each save overwrites the last.
            ServerClient.writeRecord("game", baos);
            KeyState.hasSavedGame = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
