/*
 * Follows the harvester on the starting map. It is sent onto a spice tile, loads until the tile
 * runs out and turns to sand in both the battlefield's map and the MapView's tile layer, then
 * moves on. Once full it drives to the refinery, which pays 1000 credits for the load, and it sets
 * out again. Without a refinery a full harvester stops where it is and keeps its load.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Test;

public class HarvestTest {

    @Test
    public void theHarvesterLoadsSpiceAndTheRefineryPaysForIt() throws Exception {
        MapCanvas canvas = start(true);
        Battlefield battlefield = canvas.battlefield;
        Unit harvester = (Unit) battlefield.getEntityAt(7, 8);
        fireAt(canvas, 7, 8);
        // The harvester at 7,8 is selected, then sent to the spice at 9,8.
        fireAt(canvas, 9, 8);
        ticks(canvas, 40);
        assertEquals(9, harvester.getX());
        // Ability 6 is harvesting, which shows on the sprite as a frame from 8 up.
        assertEquals(6, harvester.getAbility());
        assertTrue(canvas.mapView.getSprite(harvester.getId()).getFrame() >= 8);
        assertTrue(harvester.getLoad() > 0);
        ticks(canvas, 50);
        // the tile ran out: sand on the map and in the map data, and on to the next spice
        assertEquals(MapData.SAND, battlefield.map.getTile(9, 8));
        assertEquals(MapData.SAND, ((TiledLayer) object(canvas.mapView, "tiles")).getCell(9, 8));
        assertTrue(harvester.isMoving());
        // Waits, up to 1000 ticks, for the first change in credits.
        for (int i = 0; i < 1000 && canvas.player.getCredits() == 1500; i++) {
            ticks(canvas, 1);
        }
        assertEquals(1500 + 1000, canvas.player.getCredits());
        // It is paid while next to the refinery that covers 3,4.
        assertEquals(1, battlefield.getEntityAt(3, 4).distanceTo(harvester.getX(), harvester.getY(), 1, 1));
        ticks(canvas, 1);
        assertTrue(harvester.isMoving());
    }

    @Test
    public void aFullHarvesterHeadsForTheRefineryOrWaitsWithoutOne() throws Exception {
        MapCanvas canvas = start(true);
        Battlefield battlefield = canvas.battlefield;
        Unit harvester = (Unit) battlefield.getEntityAt(7, 8);
        harvester.moveTo(8, 8);
        ticks(canvas, 20);
        // load is private, so it is set by reflection; one more tick fills it to 1000 and stops
        // there.
        setLoad(harvester, 995);
        ticks(canvas, 1);
        assertEquals(1000, harvester.getLoad());
        ticks(canvas, 2);
        // A full harvester turns back west toward the refinery.
        assertTrue(harvester.getX() < 8);
        // Removing the refinery leaves the harvester with nowhere to unload.
        battlefield.remove(battlefield.getEntityAt(2, 4));
        ticks(canvas, 100);
        int x = harvester.getX(), y = harvester.getY();
        ticks(canvas, 50);
        assertFalse(harvester.isMoving());
        // Comparing x + y shows that it has not moved during the last 50 ticks.
        assertEquals(x + y, harvester.getX() + harvester.getY());
        assertEquals(1000, harvester.getLoad());
    }

    private static void setLoad(Unit harvester, int load) throws Exception {
        java.lang.reflect.Field f = Unit.class.getDeclaredField("load");
        f.setAccessible(true);
        f.setInt(harvester, load);
    }
}
