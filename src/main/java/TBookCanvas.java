/*
 * Standard MIDP canvas that forwards key presses and painting to an attached TBookMIDlet; until
 * setMidlet is called, both are ignored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TBookCanvas extends Canvas implements CanvasHost {
    private TBookMIDlet midlet;

    public Canvas getCanvas() {
        return this;
    }

    public void keyPressed(int keyCode) {
        if (midlet != null) {
            // Passes both the raw key code and its game action, so the MIDlet can map either.
            midlet.handleKey(keyCode, getGameAction(keyCode));
        }
    }

    protected void paint(Graphics graphics) {
        if (midlet != null) {
            midlet.paint(graphics);
        }
    }

    public void setLights(int level) {
        // Light control is not supported by the generic canvas.
    }

    public void setMidlet(TBookMIDlet midlet) {
        this.midlet = midlet;
    }

    public void setFullScreen(boolean fullScreen) {
        setFullScreenMode(fullScreen);
    }
}
