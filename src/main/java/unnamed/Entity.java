package unnamed;

/**
 * What the battlefield holds: a unit (type 0), a building (1) or a projectile (2), placed on
 * whole tiles.
 */
public class Entity {

    private static int nextId;
    protected final Battlefield battlefield;
    private final int id, type, kind, team;
    int x, y, health, maxHealth;
    /** Ticks until the entity can fire again; the battlefield counts it down. */
    int reload;

    Entity(Battlefield battlefield, int type, int kind, int team, int x, int y, int health) {
        this.battlefield = battlefield;
        this.id = nextId++;
        this.type = type;
        this.kind = kind;
        this.team = team;
        this.x = x;
        this.y = y;
        this.health = maxHealth = health;
    }

    public final int getId() {
        return id;
    }

    public final int getType() {
        return type;
    }

    public final int getKind() {
        return kind;
    }

    public final int getTeam() {
        return team;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public int getWidth() {
        return 1;
    }

    public int getHeight() {
        return 1;
    }

    public final int getHealth() {
        return health;
    }

    public final int getMaxHealth() {
        return maxHealth;
    }

    public int getFrame() {
        return 0;
    }

    /** One tick of the entity's own doing. */
    void act() {
    }

    /**
     * Tiles between this entity's footprint and the area at x, y of w by h tiles, diagonal steps
     * counting one: 0 where they overlap, 1 where they touch.
     */
    final int distanceTo(int x, int y, int w, int h) {
        int gapX = Math.max(this.x - (x + w - 1), x - (this.x + getWidth() - 1));
        int gapY = Math.max(this.y - (y + h - 1), y - (this.y + getHeight() - 1));
        return Math.max(0, Math.max(gapX, gapY));
    }

    /** The column of the footprint nearest to column x, which shots and approaches aim at. */
    final int nearestX(int x) {
        return Math.max(this.x, Math.min(x, this.x + getWidth() - 1));
    }

    final int nearestY(int y) {
        return Math.max(this.y, Math.min(y, this.y + getHeight() - 1));
    }

    /**
     * Fires a projectile of the weapon's kind at the target's nearest tile once reloaded, and
     * returns the direction that faces it.
     */
    final int fireAt(Entity target, int weapon, int reloadTicks) {
        int targetX = target.nearestX(x);
        int targetY = target.nearestY(y);
        if (reload == 0) {
            battlefield.add(new Projectile(battlefield, weapon, team, x, y, targetX, targetY));
            reload = reloadTicks;
        }
        return Unit.directionTo(targetX - x, targetY - y);
    }
}
