// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (no registry serves it): a Canvas that goes full screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
