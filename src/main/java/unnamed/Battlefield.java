package unnamed;

import java.util.Vector;

/**
 * The game's state: the map, every entity on it and a player per team. Its tick runs the game.
 */
public final class Battlefield {

    public final MapData map;
    public final Vector entities = new Vector();
    public final Player[] players = {new Player(0), new Player(1), new Player(2)};
    public ViewListener listener;

    public Battlefield(MapData map) {
        this.map = map;
        for (int i = 0; i < map.entities.length; i++) {
            int[] e = map.entities[i];
            if (e[0] == 0) {
                add(new Unit(this, e[1], e[2], e[3], e[4]));
            } else {
                add(new Building(this, e[1], e[2], e[3], e[4], true));
            }
        }
    }

    /** The listener hears of every entity added once the screen is attached. */
    final void add(Entity e) {
        entities.addElement(e);
        if (listener != null) {
            listener.addSprite(e);
        }
    }

    public final void remove(Entity e) {
        entities.removeElement(e);
        listener.destroyEntity(e);
    }

    final void setTile(int x, int y, byte tile) {
        map.setTile(x, y, tile);
        listener.setTile(x, y, tile);
    }

    /** The unit or building covering the tile; projectiles are never picked. */
    public final Entity getEntityAt(int x, int y) {
        Entity[] all = all();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getType() != 2 && all[i].distanceTo(x, y, 1, 1) == 0) {
                return all[i];
            }
        }
        return null;
    }

    /** On the map and held by no unit or building */
    final boolean isFree(int x, int y) {
        return x >= 0 && y >= 0 && x < map.width && y < map.height && getEntityAt(x, y) == null;
    }

    /**
     * The building's footprint lies on the map and nothing but ignoreId covers it; the player must
     * also place it next to one of the team's buildings and be able to pay.
     */
    public final boolean canPlace(int kind, int x, int y, int team, int ignoreId, boolean byPlayer) {
        int width = Building.sizes[kind][0];
        int height = Building.sizes[kind][1];
        if (x < 0 || y < 0 || x + width > map.width || y + height > map.height) {
            return false;
        }
        boolean touching = false;
        Entity[] all = all();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getType() == 2 || all[i].getId() == ignoreId) {
                continue;
            }
            int distance = all[i].distanceTo(x, y, width, height);
            if (distance == 0) {
                return false;
            }
            touching |= distance == 1 && all[i].getType() == 1 && all[i].getTeam() == team;
        }
        return !byPlayer || touching && players[team].getCredits() >= Building.prices[kind];
    }

    /** Adds the building, unfinished, paying its price when the player places it. */
    public final void place(int kind, int x, int y, int team, int ignoreId, boolean byPlayer) {
        if (byPlayer) {
            players[team].pay(Building.prices[kind]);
        }
        add(new Building(this, kind, team, x, y, false));
    }

    /**
     * Every entity acts, the dead go, the players' power and radar follow the buildings, and the
     * view hears of each entity still there.
     */
    public final void tick(Updatable view) {
        Entity[] all = all();
        for (int i = 0; i < all.length; i++) {
            if (all[i].reload > 0) {
                all[i].reload--;
            }
            all[i].act();
        }
        for (int i = 0; i < all.length; i++) {
            if (all[i].getHealth() <= 0) {
                remove(all[i]);
            }
        }
        for (int team = 0; team < players.length; team++) {
            players[team].power = players[team].radar = 0;
        }
        all = all();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getType() == 1) {
                Building b = (Building) all[i];
                players[b.getTeam()].power += b.getPower();
                if (b.getKind() == 7 && b.isFinished()) {
                    players[b.getTeam()].radar = 1;
                }
            }
        }
        for (int i = 0; i < all.length; i++) {
            view.updateSprite(all[i]);
        }
    }

    /** A copy to walk while entities come and go */
    final Entity[] all() {
        synchronized (entities) {
            Entity[] all = new Entity[entities.size()];
            entities.copyInto(all);
            return all;
        }
    }
}
