package unnamed;

/**
 * A team's purse and the figures its buildings give it.
 */
public final class Player {

    private final int team;
    int credits = 1500, power, radar;

    Player(int team) {
        this.team = team;
    }

    public final int getTeam() {
        return team;
    }

    public final int getCredits() {
        return credits;
    }

    /** What the windtraps give less what the other finished buildings take */
    public final int getPower() {
        return power;
    }

    /** Nonzero while the team has a finished outpost */
    public final int getRadar() {
        return radar;
    }

    /** For each building kind, whether its price can be paid now. */
    public final boolean[] getAvailableBuildings() {
        boolean[] available = new boolean[Building.prices.length];
        for (int kind = 0; kind < available.length; kind++) {
            available[kind] = credits >= Building.prices[kind];
        }
        return available;
    }

    /** Takes the amount if the credits cover it. */
    final boolean pay(int amount) {
        if (credits < amount) {
            return false;
        }
        credits -= amount;
        return true;
    }
}
