package app.pager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet (.aej): an int length and the PNG, a short frame count and per frame x, y,
 * width, height, offset x and offset y as shorts, then a short animation count and per animation
 * a short frame count and per frame its index and its time in ms as shorts.
 */
public final class ItemFont {

    public Image image;
    public short[] frames;
    public short[][] animations;

    // The int is not used by this format
    public ItemFont(byte[] data, int unused) throws IOException {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        byte[] png = new byte[dis.readInt()];
        dis.readFully(png);
        image = Image.createImage(png, 0, png.length);
        frames = new short[dis.readShort() * 6];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = dis.readShort();
        }
        animations = new short[dis.readShort()][];
        for (int i = 0; i < animations.length; i++) {
            animations[i] = new short[dis.readShort() * 2];
            for (int j = 0; j < animations[i].length; j++) {
                animations[i][j] = dis.readShort();
            }
        }
    }

    public int frameWidth(int frame) {
        return frames[frame * 6 + 2];
    }

    public int frameHeight(int frame) {
        return frames[frame * 6 + 3];
    }

    public int frameOffsetX(int frame) {
        return frames[frame * 6 + 4];
    }

    public int width(int frame) {
        return frameWidth(frame);
    }

    public int height(int frame) {
        return frameHeight(frame);
    }

    // Draws the frame at (x, y) plus its offset; mirror 1 flips it left to right
    public void drawFrame(Graphics g, int frame, int x, int y, byte mirror) {
        int i = frame * 6;
        g.drawRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], mirror == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                x + frames[i + 4], y + frames[i + 5], Graphics.TOP | Graphics.LEFT);
    }

    public void drawIcon(Graphics g, int frame, int x, int y, byte mirror) {
        drawFrame(g, frame, x, y, mirror);
    }

    // Draws the frame that follows frame by offset, as the language icons do
    public void drawFrameImage(Graphics g, int frame, int offset, int x, int y, byte mirror) {
        drawFrame(g, frame + offset, x, y, mirror);
    }

    // Draws the frame that the animation shows at time ms, looping
    public void drawAnimFrame(Graphics g, int animation, long time, int x, int y, byte mirror) {
        short[] steps = animations[animation];
        int total = 0;
        for (int i = 1; i < steps.length; i += 2) {
            total += steps[i];
        }
        long at = total > 0 ? time % total : 0;
        int i = 0;
        while (i < steps.length - 2 && at >= steps[i + 1]) {
            at -= steps[i + 1];
            i += 2;
        }
        drawFrame(g, steps[i], x, y, mirror);
    }
}
