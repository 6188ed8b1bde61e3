package unnamed;

/**
 * A unit on the battlefield. Kinds: 0 rocket tank, 1 MCV, 2 harvester, 3 siege tank, 4 quad,
 * 5 trike, 6 heavy infantry, 7 devastator, 8 sonic tank. It walks tile by tile in 8 directions and
 * holds the tile a step leads to from the step's start.
 */
public final class Unit extends Entity {

    /** dx, dy of the directions 0..7, clockwise from up */
    public static final int[][] directions = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
    public static final int[] buildTimes = {300, 400, 400, 400, 200, 150, 150, 600, 500};
    public static final int[] prices = {450, 900, 1000, 700, 300, 150, 100, 1000, 600};
    /** 1: infantry, drawn from 8 x 4 frames; 0: a strip of 8 directions */
    public static final int[] spriteStyles = {0, 0, 0, 0, 0, 0, 1, 0, 0};
    private static final int[] healths = {200, 300, 400, 300, 120, 100, 60, 500, 250};
    /** Ticks a step takes */
    private static final int[] speeds = {12, 16, 16, 14, 6, 5, 20, 20, 12};
    /** Tiles a shot reaches */
    private static final int[] ranges = {5, 0, 0, 4, 2, 2, 2, 3, 3};
    /** Projectile kind fired, -1 for none */
    private static final int[] weapons = {2, -1, -1, 3, 1, 1, 1, 4, 5};
    private static final int[] reloads = {60, 0, 0, 50, 10, 10, 15, 40, 40};
    /** What each kind can do besides moving: 4 deploy into a construction yard, 6 harvest */
    private static final int[] abilities = {0, 4, 6, 0, 0, 0, 0, 0, 0};
    /** A full load, and what one spice tile yields before it turns to sand */
    static final int FULL = 1000, TILE_YIELD = 250, HARVEST_RATE = 5;
    private int direction, fromX, fromY, step, goalX, goalY, ability, load;
    private boolean moving, going;
    private Entity target;

    Unit(Battlefield battlefield, int kind, int team, int x, int y) {
        super(battlefield, 0, kind, team, x, y, healths[kind]);
    }

    /** The direction whose dx and dy have the signs of the given ones */
    static int directionTo(int dx, int dy) {
        int signX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int signY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        for (int d = 0; d < 8; d++) {
            if (directions[d][0] == signX && directions[d][1] == signY) {
                return d;
            }
        }
        return 0;
    }

    /** The facing direction 0..7 */
    public final int getFrame() {
        return direction;
    }

    public final boolean isMoving() {
        return moving;
    }

    public final int getFromX() {
        return fromX;
    }

    public final int getFromY() {
        return fromY;
    }

    /** 0..1 along the current step */
    public final float getMoveProgress() {
        return moving ? (float) step / speeds[getKind()] : 0;
    }

    public final boolean hasAbility(int ability) {
        return abilities[getKind()] == ability;
    }

    /** What the unit does now: 6 while harvesting */
    public final int getAbility() {
        return ability;
    }

    /** Spice carried, 0..1000 */
    public final int getLoad() {
        return load;
    }

    public final void moveTo(int x, int y) {
        target = null;
        goalX = x;
        goalY = y;
        going = true;
    }

    public final void attack(Entity target) {
        this.target = target;
    }

    final void act() {
        if (moving) {
            if (++step < speeds[getKind()]) {
                return;
            }
            moving = false;
        }
        ability = 0;
        if (target != null) {
            if (!battlefield.entities.contains(target)) {
                target = null;
                going = false;
            } else if (weapons[getKind()] >= 0 && target.distanceTo(x, y, 1, 1) <= ranges[getKind()]) {
                going = false;
                direction = fireAt(target, weapons[getKind()], reloads[getKind()]);
                return;
            } else {
                goalX = target.nearestX(x);
                goalY = target.nearestY(y);
                going = true;
            }
        }
        if (going) {
            step();
        } else if (hasAbility(6)) {
            harvest();
        }
    }

    /**
     * Takes one step towards the goal, or the step beside it where the straight one is held. A
     * held goal stops the unit next to it.
     */
    private void step() {
        if (x == goalX && y == goalY) {
            going = false;
            return;
        }
        int straight = directionTo(goalX - x, goalY - y);
        int[] tries = {straight, (straight + 1) & 7, (straight + 7) & 7};
        for (int i = 0; i < tries.length; i++) {
            int nextX = x + directions[tries[i]][0];
            int nextY = y + directions[tries[i]][1];
            if (battlefield.isFree(nextX, nextY)) {
                direction = tries[i];
                fromX = x;
                fromY = y;
                x = nextX;
                y = nextY;
                step = 0;
                moving = true;
                return;
            }
            if (nextX == goalX && nextY == goalY) {
                break;
            }
        }
        going = false;
    }

    /**
     * Loads the spice under the unit; full, it takes the load to its team's nearest refinery and
     * then goes back to spice. With no refinery it waits.
     */
    private void harvest() {
        if (load >= FULL) {
            Entity refinery = null;
            Entity[] all = battlefield.all();
            for (int i = 0; i < all.length; i++) {
                Entity e = all[i];
                if (e.getType() == 1 && e.getKind() == 2 && e.getTeam() == getTeam() && ((Building) e).isFinished()
                        && (refinery == null || e.distanceTo(x, y, 1, 1) < refinery.distanceTo(x, y, 1, 1))) {
                    refinery = e;
                }
            }
            if (refinery == null) {
                return;
            }
            if (refinery.distanceTo(x, y, 1, 1) <= 1) {
                battlefield.players[getTeam()].credits += load;
                load = 0;
                goToSpice();
            } else {
                moveTo(refinery.nearestX(x), refinery.nearestY(y));
            }
        } else if (battlefield.map.getTile(x, y) == MapData.SPICE) {
            ability = 6;
            load += HARVEST_RATE;
            if (load % TILE_YIELD == 0) {
                battlefield.setTile(x, y, MapData.SAND);
                if (load < FULL) {
                    goToSpice();
                }
            }
        }
    }

    /** Heads for the nearest spice tile that no one holds. */
    private void goToSpice() {
        int best = Integer.MAX_VALUE;
        for (int tileX = 0; tileX < battlefield.map.width; tileX++) {
            for (int tileY = 0; tileY < battlefield.map.height; tileY++) {
                int distance = Math.max(Math.abs(tileX - x), Math.abs(tileY - y));
                if (distance < best && battlefield.map.getTile(tileX, tileY) == MapData.SPICE && battlefield.isFree(tileX, tileY)) {
                    best = distance;
                    moveTo(tileX, tileY);
                }
            }
        }
    }
}
