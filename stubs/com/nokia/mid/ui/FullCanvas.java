/*
 * addCommand is not blocked here, unlike Nokia's FullCanvas, which throws IllegalStateException.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in of the phone's Nokia UI API, which no registry serves: a Canvas that is always full
 * screen.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
