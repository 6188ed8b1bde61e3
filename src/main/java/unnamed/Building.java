package unnamed;

/**
 * A building. Kinds: 0 construction yard, 1 windtrap, 2 refinery, 3 light factory, 4 heavy
 * factory, 5 barracks, 6 turret, 7 outpost. A placed building is built over its build time before
 * it produces, gives or takes power, or fires.
 */
public final class Building extends Entity {

    /** Footprint in tiles, width and height */
    public static final int[][] sizes = {{2, 2}, {2, 2}, {3, 2}, {2, 2}, {3, 2}, {2, 2}, {1, 1}, {2, 2}};
    public static final int[] buildTimes = {500, 200, 400, 300, 500, 250, 250, 300};
    public static final int[] prices = {1000, 300, 400, 400, 600, 300, 250, 400};
    private static final int[] healths = {800, 400, 600, 500, 700, 400, 300, 500};
    /** Power given (the windtrap) or taken once finished */
    private static final int[] powers = {-20, 100, -30, -20, -30, -10, -10, -30};
    /** 1: builds buildings, 2: builds units */
    private static final int[] productions = {1, 0, 0, 2, 2, 2, 0, 0};
    private static final int TURRET_RANGE = 5, TURRET_WEAPON = 0, TURRET_RELOAD = 40;
    private int built, producedKind = -1, progress, direction;
    private boolean repairing;

    Building(Battlefield battlefield, int kind, int team, int x, int y, boolean finished) {
        super(battlefield, 1, kind, team, x, y, healths[kind]);
        if (finished) {
            built = buildTimes[kind];
        }
    }

    public final int getWidth() {
        return sizes[getKind()][0];
    }

    public final int getHeight() {
        return sizes[getKind()][1];
    }

    /** 0, but the turret's facing 0..7 */
    public final int getFrame() {
        return direction;
    }

    final boolean isFinished() {
        return built >= buildTimes[getKind()];
    }

    final int getPower() {
        return isFinished() ? powers[getKind()] : 0;
    }

    /** Nonzero for a finished building that produces */
    public final int getProduction() {
        return isFinished() ? productions[getKind()] : 0;
    }

    /** Starts a unit of the kind if the building is idle and its owner pays the price. */
    public final void produce(int unitKind) {
        if (!isProducing() && battlefield.players[getTeam()].pay(Unit.prices[unitKind])) {
            producedKind = unitKind;
            progress = 0;
        }
    }

    public final boolean isProducing() {
        return producedKind != -1;
    }

    public final int getProducedKind() {
        return producedKind;
    }

    /** Ticks of production so far */
    public final int getProgress() {
        return progress;
    }

    /** Restores health bit by bit, paid a tick at a time, until full or out of credits. */
    public final void repair() {
        repairing = true;
    }

    final void act() {
        int kind = getKind();
        if (!isFinished()) {
            if (++built == buildTimes[kind]) {
                battlefield.listener.updateBuildingImage(this);
            }
            return;
        }
        if (repairing) {
            repairing = health < maxHealth && battlefield.players[getTeam()].pay(Math.max(1, prices[kind] / buildTimes[kind]));
            if (repairing) {
                health = Math.min(maxHealth, health + Math.max(1, maxHealth / buildTimes[kind]));
            }
        }
        if (isProducing()) {
            if (progress < Unit.buildTimes[producedKind]) {
                progress++;
            } else {
                release();
            }
        }
        if (kind == 6) {
            Entity nearest = null;
            Entity[] all = battlefield.all();
            for (int i = 0; i < all.length; i++) {
                Entity e = all[i];
                if (e.getType() != 2 && e.getTeam() != getTeam() && e.distanceTo(x, y, 1, 1) <= TURRET_RANGE
                        && (nearest == null || e.distanceTo(x, y, 1, 1) < nearest.distanceTo(x, y, 1, 1))) {
                    nearest = e;
                }
            }
            if (nearest != null) {
                direction = fireAt(nearest, TURRET_WEAPON, TURRET_RELOAD);
            }
        }
    }

    /** The finished unit appears on a free tile next to the building; with none it waits. */
    private void release() {
        for (int tileX = x - 1; tileX <= x + getWidth(); tileX++) {
            for (int tileY = y - 1; tileY <= y + getHeight(); tileY++) {
                if (battlefield.isFree(tileX, tileY)) {
                    battlefield.add(new Unit(battlefield, producedKind, getTeam(), tileX, tileY));
                    producedKind = -1;
                    progress = 0;
                    return;
                }
            }
        }
    }
}
