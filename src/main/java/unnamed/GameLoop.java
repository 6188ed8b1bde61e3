package unnamed;

/**
 * One battlefield tick and one repaint a frame, for as long as the canvas runs.
 */
public final class GameLoop extends Thread {

    private final MapCanvas canvas;

    public GameLoop(MapCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        int frames = 0;
        canvas.timestamp = System.currentTimeMillis();
        while (canvas.running) {
            canvas.battlefield.tick(canvas);
            canvas.repaint();
            canvas.serviceRepaints();
            frames++;
            // The frames drawn are counted for a second at a time, so the debug text shows the
            // real rate including the sleeps.
            long now = System.currentTimeMillis();
            if (now - canvas.timestamp >= 1000) {
                canvas.stats.fps = frames;
                frames = 0;
                canvas.timestamp = now;
            }
            try {
                Thread.sleep(canvas.sleepMs);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
