// Stand-in for the Nokia UI API's com.nokia.mid.ui.FullCanvas, which no package registry serves.
// It holds only what BaseGameCanvas uses: a Canvas that fills the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
