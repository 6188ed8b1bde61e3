package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A map read from a text resource: its width and height, one row of tile letters a line ('.'
 * sand, '#' rock, '*' spice), then one line "type kind team x y" for each starting entity.
 */
public final class MapData {

    /** TiledLayer tile indices (2 is rock; 4, the crater mark, MapView keeps apart) */
    public static final byte SAND = 1, SPICE = 3;
    public final int width, height;
    private final byte[][] tiles;
    /** type, kind, team, x, y of each starting entity */
    final int[][] entities;

    public MapData(String resource) throws IOException {
        InputStream in = getClass().getResourceAsStream(resource);
        Vector words = new Vector();
        StringBuffer word = new StringBuffer();
        for (int c = in.read(); ; c = in.read()) {
            if (c > ' ') {
                word.append((char) c);
            } else if (word.length() > 0) {
                words.addElement(word.toString());
                word.setLength(0);
            }
            if (c == -1) {
                break;
            }
        }
        in.close();
        width = Integer.parseInt((String) words.elementAt(0));
        height = Integer.parseInt((String) words.elementAt(1));
        tiles = new byte[width][height];
        for (int y = 0; y < height; y++) {
            String row = (String) words.elementAt(2 + y);
            for (int x = 0; x < width; x++) {
                tiles[x][y] = (byte) (".#*".indexOf(row.charAt(x)) + 1);
            }
        }
        int first = 2 + height;
        entities = new int[(words.size() - first) / 5][5];
        for (int i = 0; i < entities.length * 5; i++) {
            entities[i / 5][i % 5] = Integer.parseInt((String) words.elementAt(first + i));
        }
    }

    public final byte getTile(int x, int y) {
        return tiles[x][y];
    }

    /** Harvested spice turns to sand. */
    final void setTile(int x, int y, byte tile) {
        tiles[x][y] = tile;
    }
}
