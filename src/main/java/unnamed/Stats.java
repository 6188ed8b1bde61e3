package unnamed;

/**
 * Figures the game loop measures for the debug text.
 */
public final class Stats {

    /** Frames drawn in the last second. */
    public int fps;
}
