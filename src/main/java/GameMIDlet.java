import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: shows the game screen and runs its thread
public class GameMIDlet extends MIDlet {
    public GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause. This check keeps one canvas and one game thread.
        if (this.canvas == null) {
            this.canvas = new GameCanvas();
            new Thread(this.canvas).start();
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
