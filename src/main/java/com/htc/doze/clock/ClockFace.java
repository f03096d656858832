/*
 * Contract for analog faces: resize and initPaint prepare, setTime sets the instant, and the draw
 * methods paint onto a canvas.
 */
package com.htc.doze.clock;

import android.graphics.Canvas;

public interface ClockFace
{
    void drawHands(Canvas canvas);
    void drawHub(Canvas canvas);
    void drawTicks(Canvas canvas);
    void resize(int h, int w, float mul);
    void setTime(long millis);
    void initPaint();
}
