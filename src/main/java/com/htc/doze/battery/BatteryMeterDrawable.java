/*
 * Draws a vertical battery icon whose body fills from the bottom in proportion to the level. It
 * adds a charging bolt, a warning symbol for the timeout state and an error symbol for an
 * unsupported charger. The constructor reads thresholds, colors, the bolt outline and sizes from
 * resources. setBounds derives the drawing height and width and scales the symbol text.
 * onBatteryLevelChanged stores the five battery values and posts an invalidate through the given
 * Handler, after which draw rebuilds outline, fill and overlays from the stored values; nothing is
 * drawn while the level is -1.
 */
package com.htc.doze.battery;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;

import com.htc.doze.R;

public class BatteryMeterDrawable extends Drawable {

    private static final String TAG = BatteryMeterDrawable.class.getSimpleName();

    private final Context context;
    private final Handler handler;

    private boolean plugged;
    private boolean charging;
    private boolean timeout;
    private boolean unsupported;

    /**
     * Pairs of threshold percent and color, in resource order; getColorForLevel scans them in
     * order, so thresholds are expected ascending. At least one pair is needed, since the
     * constructor reads levelColors[1].
     */
    private final int[] levelColors;
    private int level = -1;

    private float buttonHeightFraction;

    /**
     * Always true here, so bounds map straight to width and height; the false branches swap them
     * and rotate the canvas.
     */
    private boolean horizontal = true;

    private int height;
    private int width;

    /**
     * Set to -1 in the constructor; draw compares the level against it to decide both the empty
     * fill and the warning symbol.
     */
    private final int criticalLevel;

    private float warningTextAscent;
    private final String warningSymbol;
    private final Paint warningPaint;

    private float errorTextAscent;
    private final String errorSymbol;
    private final Paint errorPaint;

    private int chargeColor;
    private final Paint boltPaint;
    private final Paint levelPaint;
    private final float[] boltPoints;
    private final Path boltPath = new Path();

    /**
     * Subpixel insets from resources: draw adds them on the top and left of both rectangles and
     * subtracts them on the right and bottom.
     */
    private float smoothingLeft;
    private float smoothingRight;
    private final RectF batteryRect = new RectF();
    private final RectF topRect = new RectF();
    private final RectF boltRect = new RectF();
    private final Path outlinePath = new Path();
    private final Path clipPath = new Path();
    private final Paint fillPaint;

    private int backgroundColor;
    private int fillColor;
    private int fallbackColor = Color.WHITE;
    private final int batteryWidth;
    private final int batteryHeight;

    public BatteryMeterDrawable(Context context, Handler handler, int frameColor) {
        this.context = context;
        this.handler = handler;

        Resources res = this.context.getResources();
        TypedArray levels = res.obtainTypedArray(R.array.batterymeter_color_levels);
        TypedArray colors = res.obtainTypedArray(R.array.batterymeter_color_values);

        // Each resource index i becomes levelColors[2i] (threshold) and levelColors[2i+1] (color),
        // so three levels give a six-entry array.
        final int N = levels.length();
        levelColors = new int[2 * N];
        for (int i = 0; i < N; i++) {
            levelColors[2 * i] = levels.getInt(i, 0);
            levelColors[2 * i + 1] = colors.getColor(i, 0);
        }
        // TypedArrays are recycled once their values have been copied out.
        levels.recycle();
        colors.recycle();

        warningSymbol = this.context.getString(R.string.battery_meter_warning_overlay_symbol);
        errorSymbol = this.context.getString(R.string.battery_meter_error_overlay_symbol);
        criticalLevel = -1;

        buttonHeightFraction = this.context.getResources().getFraction(R.fraction.battery_button_height_fraction, 1, 1);

        smoothingLeft = this.context.getResources().getFraction(R.fraction.battery_subpixel_smoothing_left, 1, 1);
        smoothingRight = this.context.getResources().getFraction(R.fraction.battery_subpixel_smoothing_right, 1, 1);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(frameColor);
        fillPaint.setDither(true);
        fillPaint.setStrokeWidth(0);
        fillPaint.setStyle(Style.FILL_AND_STROKE);

        levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        levelPaint.setDither(true);
        levelPaint.setStrokeWidth(0);
        levelPaint.setStyle(Style.FILL_AND_STROKE);

        warningPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        warningPaint.setColor(levelColors[1]);
        Typeface font = Typeface.create("sans-serif", Typeface.BOLD);
        warningPaint.setTypeface(font);
        warningPaint.setTextAlign(Align.CENTER);

        errorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        errorPaint.setColor(levelColors[1]);
        errorPaint.setTypeface(font);
        errorPaint.setTextAlign(Align.CENTER);

        chargeColor = this.context.getColor(R.color.batterymeter_charge_color);

        boltPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boltPaint.setColor(this.context.getColor(R.color.batterymeter_bolt_color));

        boltPoints = computeBoltPoints(res);

        backgroundColor = this.context.getColor(R.color.light_mode_icon_color_dual_tone_background);
        fillColor = this.context.getColor(R.color.light_mode_icon_color_dual_tone_fill);

        batteryWidth = this.context.getResources().getDimensionPixelSize(
                R.dimen.battery_width);
        batteryHeight = this.context.getResources().getDimensionPixelSize(
                R.dimen.battery_height);

        // The dual-tone pair overrides the earlier colors. The background color paints the whole
        // outline, and the fill color is used for the bolt, the charge level and a level that
        // matches the last threshold.
        fallbackColor = fillColor;
        fillPaint.setColor(backgroundColor);
        boltPaint.setColor(fillColor);
        chargeColor = fillColor;
    }

    @Override
    public int getIntrinsicHeight() {
        // Swaps the dimensions when vertical so the intrinsic size matches the rotated drawing.
        return horizontal ? batteryHeight : batteryWidth;
    }

    @Override
    public int getIntrinsicWidth() {
        return horizontal ? batteryWidth : batteryHeight;
    }

    /**
     * Posts to the Handler so invalidateSelf runs on that Handler's thread, whichever thread
     * delivered the battery update.
     */
    private void postInvalidate() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                invalidateSelf();
            }
        });
    }

    /**
     * Scales the integer bolt outline into 0..1 by dividing each x by the largest x and each y by
     * the largest y. For example, points (0,0), (10,20) and (5,10) become (0,0), (1,1) and
     * (0.5,0.5). draw multiplies them back by the bolt rectangle's size. The array is read as x,y
     * pairs, so it needs an even length and a positive largest x and y.
     */
    private static float[] computeBoltPoints(Resources res) {
        final int[] pts = res.getIntArray(R.array.batterymeter_bolt_points);
        int maxX = 0, maxY = 0;
        for (int i = 0; i < pts.length; i += 2) {
            maxX = Math.max(maxX, pts[i]);
            maxY = Math.max(maxY, pts[i + 1]);
        }
        final float[] ptsF = new float[pts.length];
        for (int i = 0; i < pts.length; i += 2) {
            ptsF[i] = (float) pts[i] / maxX;
            ptsF[i + 1] = (float) pts[i + 1] / maxY;
        }
        return ptsF;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        if (horizontal) {
            height = (bottom - top);
            width = (right - left);
        } else {
            width = (bottom - top);
            height = (right - left);
        }

        // Symbol text is three quarters of the icon height; the ascent is stored as a positive
        // number so draw can center the text vertically.
        warningPaint.setTextSize(height * 0.75f);
        warningTextAscent = -warningPaint.getFontMetrics().ascent;

        errorPaint.setTextSize(height * 0.75f);
        errorTextAscent = -warningPaint.getFontMetrics().ascent;
    }

    /**
     * Alpha and color filters are ignored; colors come only from the paints set up in the
     * constructor.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * Returns the color of the first pair whose threshold is at or above percent, except that a
     * match on the last pair gives fallbackColor. With thresholds 4, 15 and 100, percent 10 gets
     * the second color and 50 gets fallbackColor. A percent above every threshold keeps the last
     * pair's own color.
     */
    private int getColorForLevel(int percent) {
        int thresh, color = 0;
        int i = 0;
        for (; i < levelColors.length; i += 2) {
            thresh = levelColors[i];
            color = levelColors[i + 1];
            if (percent > thresh) {
                continue;
            }

            if (i == levelColors.length - 2) {
                color = this.fallbackColor;
            }
            break;
        }
        return color;
    }

    @Override
    public void draw(Canvas c) {
        int level = this.level;
        // A level of -1 means no battery data has arrived yet, so nothing is drawn.
        if (level == -1) {
            return;
        }

        if (!horizontal) {
            c.save();
            // Quarter turn counterclockwise about a fixed pivot, undone by the restore at the end.
            c.rotate(-90f, 19f, 16f);
        }

        float levelTop;
        float drawFrac = level / 100f;

        // foreground size
        final int height = BatteryMeterDrawable.this.height;
        // The body width is a fixed fraction of the height, and px centers it horizontally. For
        // example, height 29 gives a width of 19 px, and a drawable 24 px wide gives px =
        // (24-19)/2 = 2.
        final int fg_w = (int) (0.6551724f * height);

        final int buttonHeight = (int) (height * buttonHeightFraction);

        final int px = (width - fg_w) / 2;

        batteryRect.set(0, 0, fg_w, height);
        batteryRect.offset(px, 0);

        // The terminal button spans the middle half of the body width and is buttonHeight tall;
        // the body then starts just below it.
        topRect.set(batteryRect.left + Math.round(fg_w * 0.25f),
                batteryRect.top,
                batteryRect.right - Math.round(fg_w * 0.25f),
                batteryRect.top + buttonHeight);

        topRect.top += smoothingLeft;
        topRect.left += smoothingLeft;
        topRect.right -= smoothingRight;

        batteryRect.top += buttonHeight;
        batteryRect.left += smoothingLeft;
        batteryRect.top += smoothingLeft;
        batteryRect.right -= smoothingRight;
        batteryRect.bottom -= smoothingRight;

        // compute levelTop (the top of the fill)
        if (level >= 96) {
            drawFrac = 1f;
        } else if (level <= criticalLevel || timeout || unsupported) {
            drawFrac = 0f;
        }
        // Levels of 96 and up fill right up to the button top, so the icon looks full. Timeout or
        // unsupported empties it, because levelTop becomes the body bottom. Otherwise, level 40 on
        // a 20 px body puts levelTop 12 px below the body top.
        levelTop = (drawFrac == 1f) ? topRect.top
                : (batteryRect.top + (batteryRect.height() * (1f - drawFrac)));

        // define the battery shape
        outlinePath.reset();
        // Traces button and body as one closed shape starting at the button's top left. The same
        // path serves as the background and, after clipping, as the level fill.
        outlinePath.moveTo(topRect.left, topRect.top); // top left
        outlinePath.lineTo(topRect.right, topRect.top); // top right
        outlinePath.lineTo(topRect.right, batteryRect.top);
        outlinePath.lineTo(batteryRect.right, batteryRect.top);
        outlinePath.lineTo(batteryRect.right, batteryRect.bottom);
        outlinePath.lineTo(batteryRect.left, batteryRect.bottom);
        outlinePath.lineTo(batteryRect.left, batteryRect.top);
        outlinePath.lineTo(topRect.left, batteryRect.top);
        outlinePath.lineTo(topRect.left, topRect.top);

        // set the battery charging color
        final int color = plugged ? chargeColor : getColorForLevel(level);
        // While plugged, chargeColor is used regardless of level; otherwise the threshold table
        // decides.
        levelPaint.setColor(color);

        if (plugged && charging) {
            // bolt bounds inside the battery body
            final float bl = (batteryRect.left + batteryRect.width() / 4.0f);
            final float bt = (batteryRect.top + batteryRect.height() / 6.0f);
            final float br = (batteryRect.right - batteryRect.width() / 4.0f);
            final float bb = (batteryRect.bottom - batteryRect.height() / 10.0f);

            // The bolt path is rebuilt only when these bounds differ from the ones stored by the
            // previous build, so repeated draws at one size reuse it.
            if (boltRect.left != bl || boltRect.top != bt
                    || boltRect.right != br || boltRect.bottom != bb) {
                boltRect.set(bl, bt, br, bb);

                // define the bolt shape
                final float bh = boltRect.height();
                final float bw = boltRect.width();
                boltPath.reset();
                boltPath.moveTo(boltRect.left + boltPoints[0] * bw,
                        boltRect.top + boltPoints[1] * bh);
                for (int i = 2; i < boltPoints.length; i += 2) {
                    boltPath.lineTo(boltRect.left + boltPoints[i] * bw,
                            boltRect.top + boltPoints[i + 1] * bh);
                }
                boltPath.lineTo(boltRect.left + boltPoints[0] * bw,
                        boltRect.top + boltPoints[1] * bh);
            }

            // clip the bolt from the level rect, and draw the bolt if there is
            // room
            float fillRatio = Math.min(Math.max(
                    (boltRect.bottom - levelTop)
                            / (boltRect.bottom - boltRect.top), 0), 1);

            // fillRatio is the share of the bolt's height lying below levelTop. At 0.3 or less the
            // bolt path is drawn at once, before the background and fill are painted. Above 0.3
            // the bolt is subtracted from the outline, so both later paints leave it as a hole.
            // For example, a bolt from 10 to 25 with levelTop 20 gives 5/15, about 0.33, so the
            // bolt is cut out.
            if (fillRatio <= 0.3f) {
                c.drawPath(boltPath, boltPaint);
            } else {
                outlinePath.op(boltPath, Path.Op.DIFFERENCE);
            }
        }

        // draw the battery shape background
        c.drawPath(outlinePath, fillPaint);

        // draw the battery shape, clipped to levelTop
        batteryRect.top = levelTop;
        // The body rectangle, now topped at levelTop, clips the outline; when levelTop is the
        // button top, the button is filled too. batteryRect is set afresh at the start of every
        // draw, so overwriting its top here does not carry over.
        clipPath.reset();
        clipPath.addRect(batteryRect, Direction.CCW);
        outlinePath.op(clipPath, Path.Op.INTERSECT);
        c.drawPath(outlinePath, levelPaint);

        // Symbols show only while unplugged. BatteryController forces plugged false for both the
        // timeout and the unsupported state, so those states reach this branch, and the warning is
        // checked first.
        if (!plugged) {
            if (level <= criticalLevel || timeout) {
                final float x = width * 0.5f;
                // Puts the baseline at 48% of height plus ascent, placing the symbol near the
                // vertical middle.
                final float y = (height + warningTextAscent) * 0.48f;
                c.drawText(warningSymbol, x, y, warningPaint);
            } else if (unsupported) {
                final float x = width * 0.5f;
                final float y = (height + errorTextAscent) * 0.48f;
                c.drawText(errorSymbol, x, y, errorPaint);
            }
        }

        if (!horizontal) {
            c.restore();
        }
    }

    /**
     * Has the same parameters as BatteryController.BatteryListener.onBatteryChanged. It only
     * stores the values and schedules a redraw; draw reads them later on the Handler's thread.
     */
    public void onBatteryLevelChanged(int level, boolean plugged, boolean charging, boolean timeout, boolean unsupported) {
        this.level = level;
        this.plugged = plugged;
        this.charging = charging;
        this.timeout = timeout;
        this.unsupported = unsupported;
        Log.d(TAG, "onBatteryLevelChangedInternal(" + level + ", " + plugged + ", " + charging + ", " + timeout + ", "+unsupported+")");
        postInvalidate();
    }

}
