// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only what GameScreen calls, built on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that covers the whole screen from its constructor on. */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
