// Stands in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: a small
// working replacement on MIDP 2.0 with only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that covers the whole screen, soft key rows included.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
