package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless as the phone does, and works its screen as a player would.
 */
final class Game {

    /** Starts the game; with stopped, the loop is halted so the test ticks it itself. */
    static MapCanvas start(boolean stopped) throws InterruptedException {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "unnamed.GameMIDlet"});
        MapCanvas canvas = MapCanvas.instance;
        if (stopped) {
            canvas.running = false;
            Thread.sleep(300);
        }
        return canvas;
    }

    static void press(MapCanvas canvas, int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            canvas.keyPressed(canvas.getKeyCode(gameAction));
        }
    }

    static void key(MapCanvas canvas, char key) {
        canvas.keyPressed(key);
    }

    /** Moves the cursor from where it stands to the tile. */
    static void cursorTo(MapCanvas canvas, int x, int y) throws Exception {
        int dx = x - field(canvas, "viewX"), dy = y - field(canvas, "viewY");
        press(canvas, dx > 0 ? Canvas.RIGHT : Canvas.LEFT, Math.abs(dx));
        press(canvas, dy > 0 ? Canvas.DOWN : Canvas.UP, Math.abs(dy));
    }

    static void fireAt(MapCanvas canvas, int x, int y) throws Exception {
        cursorTo(canvas, x, y);
        press(canvas, Canvas.FIRE, 1);
    }

    /** Box-selects from the tile, stretched right and down, and takes the units inside. */
    static void box(MapCanvas canvas, int x, int y, int right, int down) throws Exception {
        cursorTo(canvas, x, y);
        key(canvas, '1');
        press(canvas, Canvas.RIGHT, right);
        press(canvas, Canvas.DOWN, down);
        press(canvas, Canvas.FIRE, 1);
    }

    static void ticks(MapCanvas canvas, int n) {
        for (int i = 0; i < n; i++) {
            canvas.battlefield.tick(canvas);
        }
    }

    /** What the screen shows now. */
    static Image paint(MapCanvas canvas) {
        Image screen = Image.createImage(canvas.screenWidth, canvas.screenHeight);
        canvas.paint(screen.getGraphics());
        return screen;
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    static int field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    static Object object(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Records the tones played instead of playing them. */
    static StringBuffer listen(MapCanvas canvas) {
        final StringBuffer tones = new StringBuffer();
        canvas.feedback = new Feedback() {
            public void play(int sound) {
                tones.append(sound);
            }
        };
        return tones;
    }
}
