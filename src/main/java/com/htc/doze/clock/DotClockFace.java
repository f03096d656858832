/*
 * Draws a white analog face: a dot at each hour mark, larger at 3, 6, 9 and 12, two line hands
 * from the centre and a filled hub. Sizes are multiplied by the scale passed to resize. resize
 * must run before setTime or drawHands because it creates the calendar, and initPaint must run
 * before any draw call.
 */
package com.htc.doze.clock;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import java.util.Calendar;

/**
 * Clock face with dots as hour marks and lines from the center point as hands.
 */
public class DotClockFace implements ClockFace
{
    private int height;
    /**
     * Hour marks 1 to 12; drawTicks places one dot per entry.
     */
    private final int[] hourValues;
    private Paint paint;
    private Calendar calendar;
    private int radius;
    private int width;
    private float scale;

    public DotClockFace()
    {
        this.radius = 0;
        this.height = radius;
        this.width = radius;
        this.hourValues = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
    }

    @Override
    public void resize(int h, int w, float scaleFactor)
    {
        this.calendar = Calendar.getInstance();
        this.scale = scaleFactor;
        this.height = h;
        this.width = w;
        // The radius is half the smaller side less 10 px, which keeps the dots inside the bounds:
        // 400 by 300 gives 140.
        this.radius = Math.min(this.height, this.width) / 2 - 10;
    }

    @Override
    public void initPaint()
    {
        this.paint = new Paint();
        this.paint.setColor(Color.WHITE);
    }

    private void resetPaint()
    {
        this.paint.reset();
        this.paint.setColor(Color.WHITE);
    }

    private void drawHand(Canvas canvas, double setPoint, boolean isTheHour)
    {
        // setPoint is in minute units. Each unit is 6 degrees, and subtracting a quarter turn puts
        // 0 at the top, so 15 gives angle 0, pointing right at 3.
        final double angle = Math.PI * setPoint / 30 - Math.PI / 2;
        final float handWidth = scale * 5;
        // The hour hand is 118 and the minute hand 164, both times scale.
        final float radiusFactor = isTheHour ? 118 : 164;
        final float handSize = scale * radiusFactor;
        resetPaint();
        paint.setStrokeWidth(handWidth);

        canvas.drawLine(width / 2,
                height / 2,
                (float) (width / 2 + Math.cos(angle) * handSize),
                (float) (height / 2 + Math.sin(angle) * handSize),
                paint);
    }

    @Override
    public void drawHands(Canvas canvas)
    {
        // HOUR_OF_DAY 13 to 23 becomes 1 to 11; 0 and 12 both land at the top.
        float hoursIn12Hr = calendar.get(Calendar.HOUR_OF_DAY);
        if (hoursIn12Hr > 12)
        {
            hoursIn12Hr -= 12;
        }
        double minutesPos = calendar.get(Calendar.MINUTE);

        // The hour hand moves with the minutes: 3:30 gives 3.5 hours, or 17.5 minute units,
        // halfway between 3 and 4.
        double hour = hoursIn12Hr + (minutesPos / 60.0);
        drawHand(canvas, 5 * hour, true);
        drawHand(canvas, calendar.get(Calendar.MINUTE), false);
    }

    @Override
    public void drawTicks(Canvas canvas)
    {
        for (int hour : hourValues)
        {
            // Shifting by 3 puts hour 3 at angle 0 (right) and hour 12 at 270 degrees, which
            // points up because canvas y grows downward.
            int hours = hour - 3;
            double angle = Math.PI / 6 * hours;
            int sx = (int) (width / 2 + Math.cos(angle) * radius);
            int sy = (int) (height / 2 + Math.sin(angle) * radius);
            // quarter hours get bigger dots
            float dotRadius = hour % 3 == 0 ? 10 * scale : 5 * scale;
            resetPaint();
            paint.setStyle(Style.FILL);
            canvas.drawCircle(sx, sy, dotRadius, paint);
        }
    }

    @Override
    public void drawHub(Canvas canvas)
    {
        final float hubRadius = 7 * scale;
        resetPaint();
        paint.setStyle(Style.FILL);
        canvas.drawCircle(width / 2, height / 2, hubRadius, paint);
    }

    @Override
    public void setTime(long millis)
    {
        calendar.setTimeInMillis(millis);
    }
}
