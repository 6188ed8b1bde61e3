package unnamed;

/**
 * A shot flying from the tile it was fired on to its target tile, where it damages whatever
 * stands there. Kinds: 0 shell, 1 bullet, 2 rocket, 3 heavy shell, 4 plasma, 5 sonic wave.
 */
public final class Projectile extends Entity {

    private static final int[] damages = {40, 8, 50, 60, 80, 40};
    /** Tiles a tick along the longer axis */
    private static final float SPEED = 0.5F;
    private final int targetX, targetY, direction;
    private float progress;

    Projectile(Battlefield battlefield, int kind, int team, int x, int y, int targetX, int targetY) {
        super(battlefield, 2, kind, team, x, y, 1);
        this.targetX = targetX;
        this.targetY = targetY;
        direction = Unit.directionTo(targetX - x, targetY - y);
    }

    public final int getSourceX() {
        return x;
    }

    public final int getSourceY() {
        return y;
    }

    public final int getTargetX() {
        return targetX;
    }

    public final int getTargetY() {
        return targetY;
    }

    /** The direction of flight, for images that hold one frame a direction */
    public final int getFrame() {
        return direction;
    }

    /** Tiles travelled along the longer axis */
    public final float getProgress() {
        return progress;
    }

    final void act() {
        progress += SPEED;
        if (progress >= Math.max(Math.abs(targetX - x), Math.abs(targetY - y))) {
            Entity hit = battlefield.getEntityAt(targetX, targetY);
            if (hit != null) {
                hit.health -= damages[getKind()];
            }
            // Spent: the battlefield removes it with the dead.
            health = 0;
        }
    }
}
