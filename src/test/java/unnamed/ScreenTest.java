/*
 * Checks what the screen shows and how the keys drive it. The checks cover the frame rate of the
 * running loop, the sprites created by loadMap, the cursor and view scrolling on the 32 by 32 map,
 * the minimap toggle, selecting with FIRE and with a box, and '#' closing the menu and then
 * dropping the selection. Each test plays keys through the Game helpers and checks pixels of a
 * painted screen or private MapCanvas fields read by reflection. The colours are 24-bit, since rgb
 * masks off alpha.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreenTest {

    private static final int SAND = 0xD2B46E, TEAM0_BUILDING = 0xC02020, GREEN = 0x00FF00, RED = 0xFF0000;

    @Test
    public void startShowsTheMapEntitiesFiguresAndTheLoopsFrameRate() throws Exception {
        // This is the only test that runs the game loop; it is stopped after 1.5 seconds so that
        // the entities no longer change while they are checked.
        MapCanvas canvas = start(false);
        Thread.sleep(1500);
        assertTrue(canvas.stats.fps > 5);
        canvas.running = false;
        Thread.sleep(200);
        Entity[] all = canvas.battlefield.all();
        assertEquals(14, all.length);
        // an infantry facing a later direction than its row's 4 frames still lets the rest load
        Unit infantry = (Unit) canvas.battlefield.getEntityAt(3, 12);
        java.lang.reflect.Field direction = Unit.class.getDeclaredField("direction");
        direction.setAccessible(true);
        direction.setInt(infantry, 5);
        canvas.loadMap();
        for (int i = 0; i < all.length; i++) {
            assertNotNull(canvas.mapView.getSprite(all[i].getId()));
        }
        Image screen = paint(canvas);
        assertEquals(SAND, rgb(screen, 100, 100));
        // the construction yard at tile 2, 1
        assertEquals(TEAM0_BUILDING, rgb(screen, 40, 24));
        assertTrue(count(screen, 120, 0, 56, 8, 0xFF4000) > 0);
        assertTrue(count(screen, 0, 0, 30, 8, RED) > 0);
    }

    @Test
    public void arrowsMoveTheCursorAndScrollToTheMapsLastRowAndColumn() throws Exception {
        MapCanvas canvas = start(true);
        press(canvas, Canvas.RIGHT, 5);
        assertEquals(5, field(canvas, "viewX"));
        assertEquals(0, canvas.mapView.getScroll()[0]);
        // Forty steps overshoot the map, so the cursor stops at tile 31 and the scroll at 32 - 11
        // = 21 across and 32 - 13 = 19 down.
        press(canvas, Canvas.RIGHT, 40);
        press(canvas, Canvas.DOWN, 40);
        assertEquals(31, field(canvas, "viewX"));
        assertEquals(31, field(canvas, "viewY"));
        assertEquals(32 - 176 / 16, canvas.mapView.getScroll()[0]);
        assertEquals(32 - 220 / 16, canvas.mapView.getScroll()[1]);
        // the last tile is where the cursor is drawn
        assertEquals(31, canvas.mapView.getScroll()[0] + field(canvas, "offsetX") / 16);
        assertEquals(31, canvas.mapView.getScroll()[1] + field(canvas, "offsetY") / 16);
        press(canvas, Canvas.LEFT, 40);
        press(canvas, Canvas.UP, 40);
        assertEquals(0, field(canvas, "viewX") + field(canvas, "viewY") + canvas.mapView.getScroll()[0] + canvas.mapView.getScroll()[1]);
    }

    @Test
    public void zeroTogglesTheMinimapWhereArrowsMoveFiveTiles() throws Exception {
        MapCanvas canvas = start(true);
        key(canvas, '0');
        // the map is centred at a pixel a tile, the view's rectangle in the team's colour
        Image screen = paint(canvas);
        // The 32-pixel minimap is centred at 88,110, so it starts at 72,94; its corner shows the
        // view's rectangle in team 0's red.
        assertEquals(RED, rgb(screen, 88 - 16, 110 - 16));
        // Pixel 20,20 of the minimap lies outside the 11 by 13 view and is black.
        assertEquals(0, rgb(screen, 88 - 16 + 20, 110 - 16 + 20));
        // On the minimap one arrow press moves the cursor five tiles.
        press(canvas, Canvas.RIGHT, 1);
        assertEquals(5, field(canvas, "viewX"));
        key(canvas, '0');
        assertEquals(SAND, rgb(paint(canvas), 88 - 16 + 20, 110 - 16 + 20));
    }

    @Test
    public void fireSelectsAndSwitchesWithinTheTeam() throws Exception {
        MapCanvas canvas = start(true);
        // Tones are recorded rather than played; selecting a unit plays sound 0.
        StringBuffer tones = listen(canvas);
        fireAt(canvas, 7, 8);
        Entity harvester = canvas.battlefield.getEntityAt(7, 8);
        assertSame(harvester, object(canvas, "selected"));
        assertEquals("0", tones.toString());
        // its icon and full health bar at the right
        Image screen = paint(canvas);
        int iconY = fontHeight(canvas) * 2;
        // The harvester's icon, unit icon 2, is drawn 16 pixels in from the right edge, below two
        // lines of text.
        assertEquals(rgb(Assets.unitIcons[2], 0, 0), rgb(screen, 176 - 16, iconY + 4));
        assertEquals(GREEN, rgb(screen, 176 - 1, iconY + 26));
        fireAt(canvas, 2, 1);
        assertSame(canvas.battlefield.getEntityAt(2, 1), object(canvas, "selected"));
        // a building is framed, dotted
        assertTrue(count(paint(canvas), 32, 16, 1, 32, GREEN) > 8);
        // Switching to the yard adds no tone.
        assertEquals("0", tones.toString());
    }

    @Test
    public void boxSelectionTakesThePlayersUnitsInside() throws Exception {
        MapCanvas canvas = start(true);
        cursorTo(canvas, 3, 10);
        // '1' anchors a box at the cursor and the arrows stretch it 4 tiles right and 3 down; its
        // top edge is drawn green along 64 pixels from 48,160.
        key(canvas, '1');
        press(canvas, Canvas.RIGHT, 4);
        press(canvas, Canvas.DOWN, 3);
        assertTrue(count(paint(canvas), 3 * 16, 10 * 16, 64, 1, GREEN) > 0);
        press(canvas, Canvas.FIRE, 1);
        Entity[] group = (Entity[]) object(canvas, "selectedGroup");
        // The four units inside become a group that FIRE will move.
        assertEquals(4, group.length);
        assertTrue(((Boolean) object(canvas, "groupMoving")).booleanValue());
        // one unit is a plain selection, an empty box none
        box(canvas, 7, 13, 1, 1);
        assertNull(object(canvas, "selected"));
        assertTrue(!((Boolean) object(canvas, "groupMoving")).booleanValue());
        // A box with one unit in it gives an ordinary selection.
        box(canvas, 6, 12, 1, 1);
        assertSame(canvas.battlefield.getEntityAt(6, 12), object(canvas, "selected"));
        assertTrue(!((Boolean) object(canvas, "groupMoving")).booleanValue());
    }

    @Test
    public void hashClosesTheMenuThenClearsTheSelection() throws Exception {
        MapCanvas canvas = start(true);
        fireAt(canvas, 2, 1);
        press(canvas, Canvas.FIRE, 1);
        // selectedKind is the chosen menu entry and -1 when no menu is open.
        assertEquals(0, field(canvas, "selectedKind"));
        key(canvas, '#');
        assertEquals(-1, field(canvas, "selectedKind"));
        assertNotNull(object(canvas, "selected"));
        key(canvas, '#');
        assertNull(object(canvas, "selected"));
    }

    private static int fontHeight(MapCanvas canvas) throws Exception {
        return ((javax.microedition.lcdui.Font) object(canvas, "font")).getHeight();
    }

    /**
     * Counts the pixels in the rectangle that match the colour exactly.
     */
    private static int count(Image image, int x, int y, int w, int h, int color) {
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                n += rgb(image, i, j) == color ? 1 : 0;
            }
        }
        return n;
    }
}
