/*
 * Drives the whole game in its own JVM through the Phone helper, presses keys, waits for screens
 * and checks the colours of single pixels in drawn frames. Each test starts the game anew. The
 * tests cover the art of each screen from the first panel to the loading screen, where the icons
 * sit on a help page, and that a panel draws its scroll bar only when its text does not fit.
 */
package app.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

public class ArtTest {

    @Rule
    public TestRule ownJvm = Phone.OWN_JVM;

    /**
     * RGB colours without alpha, as Phone.pixel returns them.
     */
    static final int PANEL = 0xB92EEC, SPLASH = 0x1E3C5A, FINAL = 0x4682B4, MAP = 0x8FBC8F;

    @Test
    public void everyScreenDrawsItsArt() throws Exception {
        Phone.start();
        // The first screen shown is 22; each FIRE below leads to the next screen in turn: 21, 0,
        // 15, 16, then 17.
        Phone.waitForScreen(22);
        assertEquals(PANEL, Phone.pixel(Phone.draw(), 5, 100));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(21);
        // The language icon: frame 1 plus English's index
        assertEquals(0xFFD700, Phone.pixel(Phone.draw(), 90, 130));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(0);
        assertEquals(SPLASH, Phone.pixel(Phone.draw(), 88, 50));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(15);
        assertEquals(FINAL, Phone.pixel(Phone.draw(), 88, 60));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16);
        Image map = Phone.draw();
        assertEquals(MAP, Phone.pixel(map, 12, 100));
        // Two points of the level map, drawn in different colours.
        assertEquals(0xFFFF00, Phone.pixel(map, 27, 64));
        assertEquals(0xFF0000, Phone.pixel(map, 59, 64));
        // Every map point must be loaded.
        assertEquals(30, GameScreens.mapPoints.length);
        Phone.press(Phone.FIRE);
        // Screen 17 is waited for by polling currentScreen.
        Phone.waitFor("the loading screen", () -> GameScreens.currentScreen == 17);
        Image loading = Phone.draw();
        assertEquals(PANEL, Phone.pixel(loading, 5, 60));
        // Masking keeps the RGB part of the negative ARGB int, which is 0x4B3052.
        assertEquals(-11849646 & 0xFFFFFF, Phone.pixel(loading, 45, 162));
        // The loading screen must have loaded these sheets.
        assertNotNull(GameScreens.hudFont);
        assertNotNull(IconSet.tileSheet);
        assertNotNull(IconSet.heroSheet);
    }

    @Test
    public void helpPage14PlacesItsIconsAtTheMarkers() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        // These presses open the help page through the main menu.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        String text = Phone.waitForPanel(0);
        // No '^' marker may remain in the shown text.
        assertEquals(-1, text.indexOf('^'));
        PagedListPanel panel = KeyState.activeDialog;
        // The short page fits: its text area, shifted right by the icon column, ends at the panel's edge
        assertEquals(panel.originX + panel.width, panel.innerX + panel.innerWidth);
        Image image = Phone.draw();
        int lineHeight = KeyState.defaultFont.ascent + KeyState.defaultFont.descent;
        int[] colours = {0x20B2AA, 0xFF8C00, 0xDAA520, 0x9370DB, 0x000000, 0x696969, 0xB22222};
        for (int i = 0; i < 7; i++) {
            // Odd entries of itemOffsets hold y offsets: each icon is exactly one line below the
            // one before.
            assertEquals(panel.itemOffsets[1] + i * lineHeight, panel.itemOffsets[i * 2 + 1]);
            // Samples 4 pixels inside the icon column, at the height of each icon.
            assertEquals("icon " + i, colours[i], Phone.pixel(image, panel.originX + 4, panel.innerY + 4 + panel.itemOffsets[i * 2 + 1]));
        }
    }

    @Test
    public void panelsDrawTheScrollBarOnlyForLongText() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 30; i++) {
            text.append("line ").append(i).append('\n');
        }
        // Thirty lines are too many to fit, so the panel must scroll.
        PagedListPanel panel = new PagedListPanel(1, text.toString().toCharArray());
        assertTrue(panel.scrollable);
        Image image = Image.createImage(176, 208);
        panel.paint(image.getGraphics());
        // Samples the scroll bar, to the left of the panel.
        assertEquals(-12842698 & 0xFFFFFF, Phone.pixel(image, panel.originX - 3, panel.originY + 50));
        assertEquals(0x2E8B57, Phone.pixel(image, panel.itemX + 3, panel.hintY + 3));
        assertEquals(0xB22222, Phone.pixel(image, panel.itemX + panel.hintWidth - 6, panel.hintY + 3));
        assertEquals(0xFFFFFF, Phone.pixel(image, panel.scrollX + 4, panel.listY + 3));
        panel = new PagedListPanel(0, "short".toCharArray());
        assertFalse(panel.scrollable);
        image = Image.createImage(176, 208);
        panel.paint(image.getGraphics());
        // Without scrolling, the panel's own colour shows where the scroll bar and the hint would
        // be.
        assertEquals(PANEL, Phone.pixel(image, panel.scrollX + 4, panel.listY + 3));
        assertEquals(PANEL, Phone.pixel(image, panel.itemX + panel.hintWidth - 6, panel.hintY + 3));
    }
}
