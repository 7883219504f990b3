/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a plain Canvas.
 * The game switches to full screen itself through setFullScreenMode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
}
