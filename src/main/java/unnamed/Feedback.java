package unnamed;

import javax.microedition.media.Manager;

/**
 * The short tones that acknowledge the player's selections and orders.
 */
public class Feedback {

    /**
     * 0 acknowledges a selection, 1 an order. A phone without a tone generator stays silent.
     */
    public void play(int sound) {
        try {
            Manager.playTone(sound == 0 ? 76 : 69, 80, 60);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
