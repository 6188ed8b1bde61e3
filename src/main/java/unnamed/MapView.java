package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Draws the map: the tiles, the crater marks over them, the entity sprites and the effects on
 * top, through a LayerManager whose view window follows the scroll. Its methods are synchronized,
 * since the game loop changes the sprites while the screen draws them.
 */
public final class MapView {

    /** Layer rank of each entity type, topmost first: projectiles over units over buildings. */
    private static final int[] RANKS = {1, 2, 0};
    private final int screenWidth, screenHeight;
    private final LayerManager layers = new LayerManager();
    private final Hashtable sprites = new Hashtable();
    private final Vector effects = new Vector();
    /** Sprites of each rank, which places a new sprite among its kind */
    private final int[] ranked = new int[3];
    private TiledLayer tiles, craters;
    private int scrollX, scrollY;

    public MapView(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public final synchronized void clear() {
        while (layers.getSize() > 0) {
            layers.remove(layers.getLayerAt(0));
        }
        sprites.clear();
        effects.removeAllElements();
        ranked[0] = ranked[1] = ranked[2] = 0;
    }

    /** tiles[x][y] holds TiledLayer tile indices. */
    public final synchronized void setTiles(byte[][] tileMap) {
        tiles = new TiledLayer(tileMap.length, tileMap[0].length, Assets.tiles, 16, 16);
        craters = new TiledLayer(tileMap.length, tileMap[0].length, Assets.tiles, 16, 16);
        for (int x = 0; x < tileMap.length; x++) {
            for (int y = 0; y < tileMap[0].length; y++) {
                tiles.setCell(x, y, tileMap[x][y]);
            }
        }
        layers.append(craters);
        layers.append(tiles);
    }

    public final synchronized void setTile(int x, int y, byte tile) {
        tiles.setCell(x, y, tile);
    }

    public final synchronized void addCrater(int x, int y) {
        craters.setCell(x, y, 4);
    }

    public final synchronized void draw(Graphics g) {
        layers.setViewWindow(scrollX << 4, scrollY << 4, screenWidth, screenHeight);
        layers.paint(g, 0, 0);
        // Each effect shows every frame of its sequence once, then goes.
        for (int i = effects.size() - 1; i >= 0; i--) {
            Sprite effect = (Sprite) effects.elementAt(i);
            if (effect.getFrame() == effect.getFrameSequenceLength() - 1) {
                layers.remove(effect);
                effects.removeElementAt(i);
            } else {
                effect.nextFrame();
            }
        }
    }

    public final int getMapWidth() {
        return tiles.getColumns();
    }

    public final int getMapHeight() {
        return tiles.getRows();
    }

    /** The top-left tile shown. */
    public final int[] getScroll() {
        return new int[]{scrollX, scrollY};
    }

    /** Tiles across and down the screen, counting a part tile as one, plus one. */
    public final int[] getViewSize() {
        return new int[]{screenWidth / 16 + 1, screenHeight / 16 + 1};
    }

    /** Moves the view by -dx, -dy tiles, kept inside the map. */
    public final void scroll(int dx, int dy) {
        scrollX = Math.max(0, Math.min(scrollX - dx, getMapWidth() - screenWidth / 16));
        scrollY = Math.max(0, Math.min(scrollY - dy, getMapHeight() - screenHeight / 16));
    }

    public final boolean canScroll(int dx, int dy) {
        return scrollX - dx >= 0 && scrollX - dx <= getMapWidth() - screenWidth / 16
                && scrollY - dy >= 0 && scrollY - dy <= getMapHeight() - screenHeight / 16;
    }

    public final void scrollToTop() {
        scrollY = 0;
    }

    public final void scrollToLeft() {
        scrollX = 0;
    }

    public final synchronized void addSprite(Sprite sprite, int id, int type) {
        int index = effects.size();
        for (int rank = 0; rank < RANKS[type]; rank++) {
            index += ranked[rank];
        }
        layers.insert(sprite, index);
        ranked[RANKS[type]]++;
        sprites.put(new Integer(id), sprite);
    }

    public final Sprite getSprite(int id) {
        return (Sprite) sprites.get(new Integer(id));
    }

    public final synchronized void removeSprite(int id, int type) {
        Sprite sprite = (Sprite) sprites.remove(new Integer(id));
        if (sprite != null) {
            layers.remove(sprite);
            ranked[RANKS[type]]--;
        }
    }

    /** A sprite that plays its frame sequence once over everything else. */
    public final synchronized void addEffect(Sprite sprite) {
        layers.insert(sprite, 0);
        effects.addElement(sprite);
    }
}
