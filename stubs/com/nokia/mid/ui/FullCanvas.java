/*
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: a plain MIDP
 * Canvas that takes the whole screen. Nothing more.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are not refused here, whereas Nokia's FullCanvas throws IllegalStateException from
 * addCommand and setCommandListener.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
