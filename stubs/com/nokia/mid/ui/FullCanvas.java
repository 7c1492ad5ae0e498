package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for Nokia's FullCanvas, which no registry serves: a MIDP Canvas in full-screen mode,
 * so the screen's whole area belongs to the canvas.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
