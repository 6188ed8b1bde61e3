package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The application the phone starts: it builds the battlefield from the map and hands it to the
 * game screen.
 */
public final class GameMIDlet extends MIDlet {

    protected final void startApp() {
        try {
            Assets.load();
            MapCanvas canvas = new MapCanvas();
            MapCanvas.instance = canvas;
            Battlefield battlefield = new Battlefield(new MapData("/map.txt"));
            canvas.battlefield = battlefield;
            canvas.team = 0;
            canvas.player = battlefield.players[canvas.team];
            canvas.mapView = new MapView(canvas.screenWidth, canvas.screenHeight);
            canvas.feedback = new Feedback();
            // The minimap: one pixel a tile, redrawn with dots every tick
            canvas.mapImage = Image.createImage(battlefield.map.width, battlefield.map.height);
            canvas.mapGraphics = canvas.mapImage.getGraphics();
            battlefield.listener = canvas;
            canvas.loadMap();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        if (MapCanvas.instance != null) {
            MapCanvas.instance.running = false;
        }
    }
}
