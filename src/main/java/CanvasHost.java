/*
 * Canvas abstraction letting a TBookMIDlet drive backlight and full-screen mode.
 */
import javax.microedition.lcdui.Canvas;

public interface CanvasHost {
    Canvas getCanvas();

    void setLights(int level);

    void setMidlet(TBookMIDlet midlet);

    void setFullScreen(boolean fullScreen);
}
