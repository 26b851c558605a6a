/*
 * Nokia-specific canvas that forwards keys and painting to an attached TBookMIDlet like the
 * generic canvas, but uses FullCanvas for the whole screen and DeviceControl for the backlight.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TBookNokiaCanvas extends FullCanvas implements CanvasHost {
    private TBookMIDlet midlet;

    public Canvas getCanvas() {
        return this;
    }

    public void keyPressed(int keyCode) {
        if (midlet != null) {
            midlet.handleKey(keyCode, getGameAction(keyCode));
        }
    }

    protected void paint(Graphics graphics) {
        if (midlet != null) {
            midlet.paint(graphics);
        }
    }

    public void setLights(int level) {
        // Light 0 is the display backlight in the Nokia UI API; the level is passed through
        // unchanged.
        DeviceControl.setLights(0, level);
    }

    public void setMidlet(TBookMIDlet midlet) {
        this.midlet = midlet;
    }

    public void setFullScreen(boolean fullScreen) {
        // FullCanvas is always full screen on Nokia devices.
    }
}
