/*
 * Loads every game image once from PNG resources under /img into public static arrays indexed by
 * kind, and for units and buildings also by team. load() fills them all in one pass and must run
 * before anything draws; GameMIDlet calls it first. A missing resource ends the pass at that
 * point, leaving that entry and every later one null.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Every image the game draws, loaded once at start from the PNG resources under /img.
 */
public final class Assets {

    public static Image[] cursors = new Image[3];
    public static Image[] buildingIcons = new Image[8];
    public static Image[] unitIcons = new Image[9];
    public static Image[] constructionImages = new Image[3];
    public static Image[] projectileImages = new Image[6];
    /** One per projectile kind that explodes: every kind but 5. */
    public static Image[] explosionImages = new Image[5];
    /** By kind, then team. */
    public static Image[][] buildingImages = new Image[8][3];
    public static Image[][] unitImages = new Image[9][3];
    public static Image repairIcon, menuPanel, infoPanel, menuHeader, menuFooter, timeIcon, priceIcon;
    /** Sand, rock, spice and crater, 16 px each: the TiledLayer tiles 1 to 4. */
    public static Image tiles;

    public static void load() {
        try {
            // Cursors and construction images share this loop because both arrays hold exactly
            // three images.
            for (int i = 0; i < 3; i++) {
                cursors[i] = image("cursor" + i);
                constructionImages[i] = image("construction" + i);
            }
            // One loop over the nine unit kinds also fills the smaller arrays, but only for kinds
            // below their length: 8 for buildings, 6 for projectiles, 5 for explosions.
            for (int kind = 0; kind < 9; kind++) {
                unitIcons[kind] = image("uniticon" + kind);
                for (int team = 0; team < 3; team++) {
                    // Names join kind and team, so kind 3 of team 1 reads "unit3_1".
                    unitImages[kind][team] = image("unit" + kind + "_" + team);
                    if (kind < 8) {
                        buildingImages[kind][team] = image("building" + kind + "_" + team);
                    }
                }
                if (kind < 8) {
                    buildingIcons[kind] = image("buildingicon" + kind);
                }
                if (kind < 6) {
                    projectileImages[kind] = image("projectile" + kind);
                }
                if (kind < 5) {
                    explosionImages[kind] = image("explosion" + kind);
                }
            }
            repairIcon = image("repair");
            menuPanel = image("menupanel");
            infoPanel = image("infopanel");
            menuHeader = image("menuheader");
            menuFooter = image("menufooter");
            timeIcon = image("time");
            priceIcon = image("price");
            tiles = image("tiles");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a bare name to its resource path, so "tiles" becomes "/img/tiles.png".
     */
    private static Image image(String name) throws IOException {
        return Image.createImage("/img/" + name + ".png");
    }
}
