/*
 * Checks moving and fighting units on the starting map. It covers selecting and ordering a unit,
 * its facing and its sprite sliding between tiles, going round a held tile or stopping when all
 * ways ahead are held, and moving or attacking with a box-selected group. It also checks range
 * deciding between closing in and firing, and the damage, craters and effects of shots. Each test
 * drives the game with the Game helpers and advances the halted battlefield with ticks.
 * Projectiles are entities of type 2, found by the helper at the end.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Test;

public class UnitsTest {

    @Test
    public void aSelectedUnitWalksToTheTileFacingAndGliding() throws Exception {
        MapCanvas canvas = start(true);
        // The selection plays tone 0 and the move order tone 1.
        StringBuffer tones = listen(canvas);
        Unit trike = (Unit) canvas.battlefield.getEntityAt(6, 12);
        fireAt(canvas, 6, 12);
        fireAt(canvas, 10, 12);
        assertEquals("01", tones.toString());
        ticks(canvas, 3);
        Sprite sprite = canvas.mapView.getSprite(trike.getId());
        assertTrue(trike.isMoving());
        // Frame 2 faces right, toward tile 10, and after 3 ticks the sprite sits partway between
        // tiles 6 and 7.
        assertEquals(2, sprite.getFrame());
        assertTrue(sprite.getRefPixelX() > 6 * 16 && sprite.getRefPixelX() < 7 * 16);
        ticks(canvas, 30);
        assertEquals(10, trike.getX());
        assertFalse(trike.isMoving());
        // The unit stops on the tile's pixel, 160.
        assertEquals(10 * 16, sprite.getRefPixelX());
    }

    @Test
    public void aHeldTileIsGoneRoundOrStopsTheUnit() throws Exception {
        MapCanvas canvas = start(true);
        Battlefield battlefield = canvas.battlefield;
        Unit tank = (Unit) battlefield.getEntityAt(4, 10);
        // A kind-4 unit holds 4,11, directly below the tank, which must go round it to reach 4,13.
        battlefield.add(new Unit(battlefield, 4, 0, 4, 11));
        tank.moveTo(4, 13);
        ticks(canvas, 60);
        assertEquals(4, tank.getX());
        assertEquals(13, tank.getY());
        // held straight ahead and on both sides
        battlefield.add(new Unit(battlefield, 4, 0, 3, 14));
        battlefield.add(new Unit(battlefield, 4, 0, 4, 14));
        battlefield.add(new Unit(battlefield, 4, 0, 5, 14));
        tank.moveTo(4, 20);
        ticks(canvas, 60);
        assertEquals(13, tank.getY());
        assertFalse(tank.isMoving());
    }

    @Test
    public void aGroupMovesToTheCursorOrAttacksTheEnemyThere() throws Exception {
        MapCanvas canvas = start(true);
        // The box from 3,10, 4 tiles right and 3 down, takes the group.
        box(canvas, 3, 10, 4, 3);
        // FIRE on an empty tile moves every member of the group.
        fireAt(canvas, 9, 14);
        ticks(canvas, 1);
        Entity[] group = (Entity[]) object(canvas, "selectedGroup");
        for (int i = 0; i < group.length; i++) {
            assertTrue(((Unit) group[i]).isMoving());
        }
        Entity quad = canvas.battlefield.getEntityAt(14, 14);
        // FIRE on the enemy quad turns the order into an attack, which kills it within 400 ticks.
        fireAt(canvas, 14, 14);
        ticks(canvas, 400);
        assertFalse(canvas.battlefield.entities.contains(quad));
    }

    @Test
    public void anAttackerClosesInFiresAndTheTargetDies() throws Exception {
        MapCanvas canvas = start(true);
        Battlefield battlefield = canvas.battlefield;
        Unit tank = (Unit) battlefield.getEntityAt(4, 10);
        Entity quad = battlefield.getEntityAt(14, 14);
        fireAt(canvas, 4, 10);
        fireAt(canvas, 14, 14);
        Projectile rocket = null;
        // Waits, up to 200 ticks, for the first projectile to appear.
        for (int i = 0; i < 200 && rocket == null; i++) {
            ticks(canvas, 1);
            rocket = projectile(battlefield);
        }
        assertNotNull(rocket);
        // level with the quad at its range, facing right
        assertEquals(14 - 5, tank.getX());
        assertEquals(14, tank.getY());
        assertEquals(2, tank.getFrame());
        ticks(canvas, 2);
        // on the path MapCanvas draws, between the tiles
        int x = canvas.mapView.getSprite(rocket.getId()).getRefPixelX();
        assertTrue(x > tank.getX() * 16 && x < 14 * 16);
        ticks(canvas, 10);
        // One rocket takes 50 from the quad's 120, leaves a crater and adds an effect.
        assertEquals(120 - 50, quad.getHealth());
        assertEquals(4, ((TiledLayer) object(canvas.mapView, "craters")).getCell(14, 14));
        assertTrue(((Vector) object(canvas.mapView, "effects")).size() > 0);
        ticks(canvas, 200);
        // Three rockets, 120 to 70 to 20 to dead, remove the quad and its sprite; the tank then
        // stops and clears its target, and no shot is left in flight.
        assertFalse(battlefield.entities.contains(quad));
        assertNull(canvas.mapView.getSprite(quad.getId()));
        assertFalse(tank.isMoving());
        assertNull(object(tank, "target"));
        assertNull(projectile(battlefield));
    }

    @Test
    public void rangeDecidesBetweenClosingInAndFiring() throws Exception {
        MapCanvas canvas = start(true);
        Battlefield battlefield = canvas.battlefield;
        // rocket tank, range 5
        Unit tank = (Unit) battlefield.getEntityAt(4, 10);
        // A kind-5 unit of team 1 at 9,10 is exactly 5 tiles from the tank at 4,10, within range,
        // so the tank fires without moving.
        Unit near = new Unit(battlefield, 5, 1, 9, 10);
        battlefield.add(near);
        tank.attack(near);
        ticks(canvas, 1);
        assertFalse(tank.isMoving());
        assertNotNull(projectile(battlefield));
        // At 6 tiles the target is out of range, so the tank moves closer.
        near.x = 10;
        ticks(canvas, 1);
        assertTrue(tank.isMoving());
        // an MCV has no weapon: it only closes in
        Unit mcv = (Unit) battlefield.getEntityAt(2, 8);
        mcv.attack(near);
        ticks(canvas, 200);
        // With no weapon, the MCV stops next to the target, 1 tile away.
        assertEquals(1, mcv.distanceTo(near.getX(), near.getY(), 1, 1));
    }

    @Test
    public void shotsDamageDownToDeathWithTheirKindsEffects() throws Exception {
        MapCanvas canvas = start(true);
        Battlefield battlefield = canvas.battlefield;
        Entity quad = battlefield.getEntityAt(14, 14);
        // Health 9 makes the two shots' damage easy to tell apart.
        quad.health = 9;
        // a bullet leaves no crater
        battlefield.add(new Projectile(battlefield, 1, 0, 14, 12, 14, 14));
        ticks(canvas, 4);
        assertEquals(1, quad.getHealth());
        assertEquals(0, ((TiledLayer) object(canvas.mapView, "craters")).getCell(14, 14));
        Vector effects = (Vector) object(canvas.mapView, "effects");
        assertEquals(1, effects.size());
        // a sonic wave leaves no explosion; the quad's death does
        battlefield.add(new Projectile(battlefield, 5, 0, 14, 12, 14, 14));
        ticks(canvas, 4);
        assertFalse(battlefield.entities.contains(quad));
        assertEquals(2, effects.size());
    }

    /**
     * Returns the first entity of type 2, a projectile, or null when none is in flight.
     */
    private static Projectile projectile(Battlefield battlefield) {
        Entity[] all = battlefield.all();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getType() == 2) {
                return (Projectile) all[i];
            }
        }
        return null;
    }
}
