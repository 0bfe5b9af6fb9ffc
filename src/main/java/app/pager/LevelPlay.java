package app.pager;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the level play, which is not part of these sources: it shows the level, FIRE
 * clears it and the left soft key leaves it. Both return to the map, the last level to the credits.
 */
public final class LevelPlay {

    public static final int POINTS = 1000;

    public int levelIndex;
    public long startTime = Ticker.time;

    public LevelPlay(int levelIndex) {
        this.levelIndex = levelIndex;
    }

    public void update() {
        if (KeyState.confirmPressed) {
            GameState.score += POINTS;
            GameState.playTimeMs += Ticker.time - startTime;
            GameState.levelStates[levelIndex] = 3;
            if (levelIndex < GameScreens.levelCount - 1 && GameState.maxLevel <= levelIndex) {
                GameState.maxLevel = levelIndex + 1;
            }
            GameState.savedLevel = GameState.maxLevel;
            GameState.save();
            leave(levelIndex == GameScreens.levelCount - 1 ? 20 : 16);
        } else if (KeyState.backPressed) {
            leave(16);
        }
    }

    private void leave(int screen) {
        KeyState.level = null;
        GameScreens.enterScreen(screen);
    }

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        KeyState.whiteFont.drawTextBox(g, KeyState.strings[25] + " " + (levelIndex + 1), 0, 0, 176, 208, 3);
    }
}
