package unnamed;

/**
 * Told about every live entity once a tick, after the entities have acted.
 */
public interface Updatable {

    void updateSprite(Entity e);
}
