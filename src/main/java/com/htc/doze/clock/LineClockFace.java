/*
 * Draws a white analog face of radial lines: twelve hour ticks running inward from the rim, two
 * thick hands with a short tail behind the centre, and a black hub. Lengths and hand widths scale
 * with the factor passed to resize, while tick width and hub radius stay in raw pixels. resize
 * must come before setTime and drawHands because it creates the calendar, and initPaint must come
 * before drawing.
 */
package com.htc.doze.clock;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import java.util.Calendar;

/**
 * Simple clock face is a set of lines radiating from the center point.
 */
public class LineClockFace implements ClockFace
{
    private int height;
    private final int[] hourValues;
    private Paint paint;
    private Calendar calendar;
    private int radius;
    private int width;
    private float scale;

    public LineClockFace()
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
        // There is no inset, so the outer ends of the ticks reach the edge of the smaller side.
        this.radius = (Math.min(this.height, this.width) / 2);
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
        // The hour hand is 12 wide and 132 long, the minute hand 9 wide and 192 long, in scale
        // units.
        final float strokeWidthFactor = isTheHour ? 12 : 9;
        final double angle = Math.PI * setPoint / 30 - Math.PI / 2;
        final float handWidth = scale * strokeWidthFactor;
        final float radiusFactor = isTheHour ? 132 : 192;
        final float handSize = scale * radiusFactor;
        // Each hand starts 29 scale units behind the centre, on the side opposite its tip.
        final float handTail = scale * 29;
        resetPaint();
        paint.setStrokeWidth(handWidth);

        canvas.drawLine((float) (width / 2 - Math.cos(angle) * handTail),
                (float) (height / 2 - Math.sin(angle) * handTail),
                (float) (width / 2 + Math.cos(angle) * handSize),
                (float) (height / 2 + Math.sin(angle) * handSize),
                paint);
    }

    @Override
    public void drawHands(Canvas canvas)
    {
        // HOUR_OF_DAY above 12 is folded into 1 to 11. The hour hand then moves with the minutes,
        // so 9:45 gives 9.75 hours, or 48.75 minute units.
        float hoursIn12Hr = calendar.get(Calendar.HOUR_OF_DAY);
        if (hoursIn12Hr > 12)
        {
            hoursIn12Hr -= 12;
        }
        double minutesPos = calendar.get(Calendar.MINUTE);

        double hour = hoursIn12Hr + (minutesPos / 60.0);
        drawHand(canvas, 5 * hour, true);
        drawHand(canvas, calendar.get(Calendar.MINUTE), false);
    }

    @Override
    public void drawTicks(Canvas canvas)
    {
        final float lengthFactor = scale * 30;
        for (int hour : hourValues)
        {
            int hours = hour - 3;
            double startAngle = Math.PI / 6 * hours;
            // Gives the same direction as startAngle, written in minute units (hour × 5), so each
            // tick is a radial segment running 30 scale units inward from the rim.
            double angle = hour * Math.PI * 5 / 30 - Math.PI / 2;
            int sx = (int) (width / 2 + Math.cos(startAngle) * radius);
            int sy = (int) (height / 2 + Math.sin(startAngle) * radius);
            resetPaint();
            // Tick width is 5 px and is not scaled.
            paint.setStrokeWidth(5);
            canvas.drawLine(sx, sy, (float) (width / 2 + Math.cos(angle) * (radius - lengthFactor)),
                    (float) (height / 2 + Math.sin(angle) * (radius - lengthFactor)), paint);
        }
    }

    @Override
    public void drawHub(Canvas canvas)
    {
        resetPaint();
        // The hub is black, unlike the other white strokes, and has a fixed 7 px radius.
        paint.setColor(Color.BLACK);
        paint.setStyle(Style.FILL);
        canvas.drawCircle(width / 2, height / 2, 7, paint);
    }

    @Override
    public void setTime(long millis)
    {
        calendar.setTimeInMillis(millis);
    }
}
