package com.htc.doze.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AodFilteredDigitalClockView extends LinearLayout {
  private Paint paint = new Paint();
  private TextView hourText;
  private float uiResMultiplier;

  public AodFilteredDigitalClockView(Context context){
    super(context);
  }

  public AodFilteredDigitalClockView(Context context, AttributeSet attrs){
    super(context, attrs);
  }

  public AodFilteredDigitalClockView(Context context, AttributeSet attrs, int defStyle){
    super(context, attrs, defStyle);
  }

  public void setHourText(TextView hourText)
  {
    this.hourText = hourText;
  }


  private void drawPivotHand(Canvas canvas) {

    Path path = new Path();

    float radius = 150.0f * uiResMultiplier;

    float x_c = hourText.getPivotX() + (hourText.getWidth() / 2);
    float y_c = hourText.getPivotY();
    // At 0.75π, sin ≈ 0.707 and cos ≈ -0.707. With a multiplier of 1 this gives offsetX ≈ 106
    // and offsetY ≈ -106, so (x, y) is up and right of the centre and (RX, RY) is down and left.
    float offsetX = (float) (radius * Math.sin(Math.PI * 0.75f));
    float offsetY = (float) (radius * Math.cos(Math.PI * 0.75f));

    float x;
    float y;
    float RX;
    float RY;

    x = x_c + offsetX;
    y = y_c + offsetY;
    RX = x_c - offsetX;
    RY = y_c - offsetY;

    //Filled wedges on both sides of the pivot
    paint.setColor(Color.BLACK);
    paint.setStrokeWidth(30.0f * uiResMultiplier);
    paint.setStyle(Paint.Style.FILL);

    // Two triangles, each joining the centre, one end of the hand and that end's point on the
    // vertical through x_c.
    path.moveTo(x_c, y_c);
    path.lineTo(x, y);
    path.lineTo(x_c, y);
    path.lineTo(x_c, y_c);
    path.lineTo(RX, RY);
    path.lineTo(x_c, RY);
    path.lineTo(x_c, y_c);
    path.close();

    canvas.drawPath(path, paint);

    //Wide black line through the pivot
    canvas.drawLine(RX, RY, x, y, paint);

    //Thin white line on top
    paint.reset();
    paint.setColor(Color.WHITE);
    paint.setStrokeWidth(2.0f);

    canvas.drawLine(RX, RY, x, y, paint);
  }

  public void setUiResMultiplier(float multiplier)
  {
    uiResMultiplier = multiplier;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // Children draw first so the hand sits on top. setHourText must already have been called.
    super.dispatchDraw(canvas);
    drawPivotHand(canvas);

  }
}
