package unnamed;

/**
 * What the battlefield tells the screen: an entity appeared or went, a building was finished, or a
 * tile changed.
 */
public interface ViewListener {

    void addSprite(Entity e);

    void destroyEntity(Entity e);

    void updateBuildingImage(Building b);

    void setTile(int x, int y, byte tile);
}
