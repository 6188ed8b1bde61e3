/*
 * Drives a headless game through the Game helpers to check buildings. It covers a building's menu,
 * placing a building and letting it build, factory production, repair, deploying the MCV, power
 * and the minimap, turret fire, and Battlefield.canPlace. Each test starts with the loop halted
 * and moves the cursor and presses keys as a player would. It then advances the battlefield with
 * ticks and reads the result back from private MapCanvas fields by reflection, or from pixels of a
 * painted screen. The tests rely on the starting map: the construction yard at tile 2,1, the MCV
 * at 2,8, the enemy quad at 14,14 and 1500 credits.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BuildingsTest {

    /**
     * rgb masks off alpha, so these are plain 24-bit colours; PANEL is sampled at 88,110, the
     * centre of the 176 by 220 screen where the menu panel is drawn.
     */
    private static final int GREEN = 0x00FF00, RED = 0xFF0000, PANEL = 0x28283C, CONSTRUCTION = 0x96825A;

    @Test
    public void aProducingBuildingsMenuOpensScrollsWrapsAndCloses() throws Exception {
        MapCanvas canvas = start(true);
        // The first FIRE selects the yard and the next one opens its menu at entry 0.
        fireAt(canvas, 2, 1);
        press(canvas, Canvas.FIRE, 1);
        assertEquals(PANEL, rgb(paint(canvas), 88, 110));
        // UP from entry 0 wraps to the last entry, 7, and scrolls the list to 4 so that it shows
        // entries 4 to 7, a window of four rows.
        press(canvas, Canvas.UP, 1);
        assertEquals(7, field(canvas, "menuIndex"));
        assertEquals(4, field(canvas, "menuScroll"));
        press(canvas, Canvas.DOWN, 1);
        assertEquals(0, field(canvas, "menuIndex"));
        // Four DOWNs from entry 0 reach entry 4, one past the window 0 to 3, so the list scrolls
        // by one and the cursor sits on row 4 - 1 = 3 of the window.
        press(canvas, Canvas.DOWN, 4);
        assertEquals(1, field(canvas, "menuScroll"));
        assertEquals(3, field(canvas, "menuCursor"));
        key(canvas, '#');
        assertFalse(PANEL == rgb(paint(canvas), 88, 110));
        // a windtrap produces nothing, nor does a building still being built
        key(canvas, '#');
        fireAt(canvas, 5, 1);
        press(canvas, Canvas.FIRE, 1);
        assertEquals(-1, field(canvas, "selectedKind"));
        // A kind-3 building placed with no ticks run is still under construction, so selecting it
        // opens no menu either, although the same kind produces units once finished.
        canvas.battlefield.place(3, 7, 1, 0, -1, true);
        fireAt(canvas, 7, 1);
        press(canvas, Canvas.FIRE, 1);
        assertEquals(-1, field(canvas, "selectedKind"));
    }

    @Test
    public void aBuildingIsPlacedWhereItMayStandAndBuiltOverItsTime() throws Exception {
        MapCanvas canvas = start(true);
        fireAt(canvas, 2, 1);
        press(canvas, Canvas.FIRE, 1);
        // Entry 1 of the yard's menu chooses kind 1, whose placement costs 300 credits.
        press(canvas, Canvas.DOWN, 1);
        press(canvas, Canvas.FIRE, 1);
        // away from the base the footprint at the cursor is red
        cursorTo(canvas, 12, 5);
        // offsetX and offsetY are the cursor tile's screen pixel, so adding 8 samples the middle
        // of a 16-pixel tile.
        assertEquals(RED, rgb(paint(canvas), field(canvas, "offsetX") + 8, field(canvas, "offsetY") + 8));
        press(canvas, Canvas.FIRE, 1);
        assertNull(canvas.battlefield.getEntityAt(12, 5));
        // Tile 7,1 is free and close enough to the base, so here the footprint turns green and
        // FIRE places the building.
        cursorTo(canvas, 7, 1);
        assertEquals(GREEN, rgb(paint(canvas), field(canvas, "offsetX") + 8, field(canvas, "offsetY") + 8));
        press(canvas, Canvas.FIRE, 1);
        Entity windtrap = canvas.battlefield.getEntityAt(7, 1);
        assertEquals(1, windtrap.getKind());
        assertEquals(1500 - 300, canvas.player.getCredits());
        // Moving the cursor off the new building keeps the footprint from covering tile 7,1, which
        // is then sampled at pixel 120,24.
        cursorTo(canvas, 0, 8);
        assertEquals(CONSTRUCTION, rgb(paint(canvas), 7 * 16 + 8, 24));
        ticks(canvas, 200);
        // After 200 ticks the construction colour has given way to team 0's building colour.
        assertEquals(0xC02020, rgb(paint(canvas), 7 * 16 + 8, 24));
    }

    @Test
    public void aFactoryProducesWhatItsMenuChoosesWhenPaidFor() throws Exception {
        MapCanvas canvas = start(true);
        canvas.battlefield.place(3, 7, 1, 0, -1, true);
        // 300 ticks finish the factory before it is selected; an unfinished one opens no menu.
        ticks(canvas, 300);
        fireAt(canvas, 7, 1);
        press(canvas, Canvas.FIRE, 1);
        press(canvas, Canvas.DOWN, 2);
        press(canvas, Canvas.FIRE, 1);
        Building factory = (Building) canvas.battlefield.getEntityAt(7, 1);
        assertEquals(5, factory.getProducedKind());
        // Placing the kind-3 factory cost 400 and choosing kind 5 takes its price of 150 at once.
        assertEquals(1500 - 400 - 150, canvas.player.getCredits());
        ticks(canvas, 75);
        // the progress bar under the unit's icon is half full
        Image screen = paint(canvas);
        // barY is taken from two lines of font height plus the fixed heights stacked under them in
        // the side panel, and lands on the progress bar.
        int barY = ((javax.microedition.lcdui.Font) object(canvas, "font")).getHeight() * 2 + 24 + 24 + 3 + 4 + 4;
        // The bar is 32 pixels wide at the screen's right edge; half full after 75 ticks means
        // pixel 15 is blue and pixel 17 is not, so the whole build takes about 150 ticks.
        assertEquals(0x0000FF, rgb(screen, 176 - 32 + 15, barY));
        assertFalse(0x0000FF == rgb(screen, 176 - 32 + 17, barY));
        ticks(canvas, 80);
        assertFalse(factory.isProducing());
        // The finished trike comes out at 6,0, beside the factory, and gets its own sprite.
        Entity trike = canvas.battlefield.getEntityAt(6, 0);
        assertEquals(5, trike.getKind());
        assertNotNull(canvas.mapView.getSprite(trike.getId()));
        // With 100 credits the price of 150 cannot be paid, so produce starts nothing and takes
        // nothing.
        canvas.player.credits = 100;
        factory.produce(5);
        assertFalse(factory.isProducing());
        assertEquals(100, canvas.player.getCredits());
    }

    @Test
    public void repairRestoresHealthAtTheMenusTimeAndPrice() throws Exception {
        MapCanvas canvas = start(true);
        Entity yard = canvas.battlefield.getEntityAt(2, 1);
        // The yard starts at its full 800 health; 10 is taken off so the repair has something to
        // restore.
        yard.health -= 10;
        fireAt(canvas, 2, 1);
        // The first FIRE opens the menu and the second picks its first entry, which starts the
        // repair.
        press(canvas, Canvas.FIRE, 2);
        ticks(canvas, 4);
        // 800 health over 500 ticks gives 1 a tick; a price of 1000 over them 2 credits a tick
        assertEquals(800 - 6, yard.getHealth());
        assertEquals(1500 - 8, canvas.player.getCredits());
        ticks(canvas, 20);
        // Only 10 of the 20 ticks are needed to get back to 800; the repair then stops, so it
        // costs 10 times 2 = 20 credits and no more.
        assertEquals(800, yard.getHealth());
        assertEquals(1500 - 20, canvas.player.getCredits());
        yard.health -= 10;
        // With 3 credits one tick of repair can be paid (3 - 2 = 1, health 790 + 1 = 791), after
        // which the remaining credit is not enough for another tick.
        canvas.player.credits = 3;
        press(canvas, Canvas.FIRE, 1);
        press(canvas, Canvas.FIRE, 2);
        ticks(canvas, 5);
        assertEquals(800 - 9, yard.getHealth());
        assertEquals(1, canvas.player.getCredits());
    }

    @Test
    public void theMcvDeploysWhereTheYardsFootprintIsFree() throws Exception {
        MapCanvas canvas = start(true);
        Battlefield battlefield = canvas.battlefield;
        Entity mcv = battlefield.getEntityAt(2, 8);
        // A kind-5 unit at 3,9 stands on the yard's footprint next to the MCV, so deploying is
        // refused and the MCV stays.
        battlefield.add(new Unit(battlefield, 5, 0, 3, 9));
        fireAt(canvas, 2, 8);
        press(canvas, Canvas.FIRE, 1);
        assertEquals(mcv, battlefield.getEntityAt(2, 8));
        battlefield.remove(battlefield.getEntityAt(3, 9));
        press(canvas, Canvas.FIRE, 1);
        // Once the blocker is gone, the yard covers the footprint that reaches 3,9 and the MCV is
        // removed and deselected.
        Entity yard = battlefield.getEntityAt(3, 9);
        assertEquals(1, yard.getType());
        assertEquals(0, yard.getKind());
        assertFalse(battlefield.entities.contains(mcv));
        assertNull(object(canvas, "selected"));
    }

    @Test
    public void powerAndAFinishedOutpostShowEveryEntityOnTheMinimap() throws Exception {
        MapCanvas canvas = start(true);
        // '0' switches to the minimap, which is drawn from 72,94 at one pixel a tile, so pixel
        // 86,108 is tile 14,14.
        key(canvas, '0');
        ticks(canvas, 1);
        // The two starting buildings draw 20 and 30 from the 100 of power.
        assertEquals(100 - 20 - 30, canvas.player.getPower());
        assertEquals(0, rgb(paint(canvas), 72 + 14, 94 + 14));
        canvas.battlefield.place(7, 7, 1, 0, -1, true);
        // The kind-7 building placed at 7,1 draws a further 30 of power once finished, and only
        // then does the quad show on the minimap.
        ticks(canvas, 300);
        assertEquals(100 - 20 - 30 - 30, canvas.player.getPower());
        // the enemy quad at 14, 14 in team 1's colour
        assertEquals(GREEN, rgb(paint(canvas), 72 + 14, 94 + 14));
        // Taking away the building at 5,1 hides the enemy from the minimap again after one tick.
        canvas.battlefield.remove(canvas.battlefield.getEntityAt(5, 1));
        ticks(canvas, 1);
        assertEquals(0, rgb(paint(canvas), 72 + 14, 94 + 14));
    }

    @Test
    public void aFinishedTurretTurnsToTheNearestEnemyInRangeAndFires() throws Exception {
        MapCanvas canvas = start(true);
        Battlefield battlefield = canvas.battlefield;
        // false skips the base and payment checks, so the turret can stand far from the base at
        // 14,10, four tiles above the quad.
        battlefield.place(6, 14, 10, 0, -1, false);
        Building turret = (Building) battlefield.getEntityAt(14, 10);
        ticks(canvas, 250);
        // After 250 ticks it has neither turned nor fired; the 14 starting entities plus the
        // turret make 15.
        assertEquals(0, turret.getFrame());
        assertEquals(15, battlefield.entities.size());
        ticks(canvas, 1);
        // the quad at 14, 14 lies straight below
        assertEquals(4, turret.getFrame());
        assertEquals(4, canvas.mapView.getSprite(turret.getId()).getFrame());
        assertEquals(16, battlefield.entities.size());
    }

    @Test
    public void canPlaceRefusesOffTheMapOnEntitiesAwayFromTheBaseAndUnpaid() throws Exception {
        MapCanvas canvas = start(true);
        Battlefield battlefield = canvas.battlefield;
        // canPlace takes the kind, the tile, the team, an entity id whose own tile does not count
        // as held, and whether the base and the price must be checked.
        assertTrue(battlefield.canPlace(1, 7, 1, 0, -1, true));
        // Column 31 is the map's last, so the building's footprint would run off it.
        assertFalse(battlefield.canPlace(1, 31, 1, 0, -1, true));
        // 6,1 is held by an entity, and 8,1 lies too far from the base.
        assertFalse(battlefield.canPlace(1, 6, 1, 0, -1, true));
        assertFalse(battlefield.canPlace(1, 8, 1, 0, -1, true));
        // Team 1 has no base next to this tile.
        assertFalse(battlefield.canPlace(1, 7, 1, 1, -1, true));
        // One credit short of the kind's price of 300.
        canvas.player.credits = 299;
        assertFalse(battlefield.canPlace(1, 7, 1, 0, -1, true));
        // the MCV's own tile, away from the base and unpaid
        Entity mcv = battlefield.getEntityAt(2, 8);
        // Passing the MCV's id lets it stand on its own tile, and false drops the base and price
        // checks; with -1 the tile counts as held.
        assertTrue(battlefield.canPlace(0, 2, 8, 0, mcv.getId(), false));
        assertFalse(battlefield.canPlace(0, 2, 8, 0, -1, false));
    }
}
