/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It is not the
 * real class: it only gives the game a Canvas that starts in full-screen mode, the one thing the
 * game asks of it, on any MIDP 2.0 host.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
