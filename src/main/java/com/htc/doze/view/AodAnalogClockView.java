/*
 * Draws an analog clock on a transparent background by handing the ticks, hands and hub to a face
 * chosen from AodClockView's shared clock style. The face is built on the first draw, once the
 * view has its laid-out size, and time updates are ignored until then.
 */
package com.htc.doze.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.htc.doze.clock.ClockFace;
import com.htc.doze.clock.DotClockFace;
import com.htc.doze.clock.LineClockFace;

public class AodAnalogClockView extends View {

  private boolean initialized = false;
  ClockFace clockRenderer = null;
  private float uiResMultiplier;


  public AodAnalogClockView (Context context) {
    super(context);
  }

  public AodAnalogClockView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AodAnalogClockView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }


  /**
   * Style 2 picks the line face and style 3 the dot face. Any other style logs and returns with
   * initialized still false, so each later draw tries again and draws only the transparent fill.
   */
  private void initRenderer(){
    int height = getHeight();
    int width = getWidth();

    switch (AodClockView.getClockStyle()) {

      case 2:
  clockRenderer = new LineClockFace();
  break;
      case 3:
  clockRenderer = new DotClockFace();
  break;
      default:
  Log.w("AodAnalogClockView","AOD analog clock init error!");
  return;
    }

    clockRenderer.resize(height, width, uiResMultiplier);
    clockRenderer.initPaint();
    initialized = true;
  }

  public void setUiResMultiplier(float multiplier)
  {
    uiResMultiplier = multiplier;
  }

  /**
   * Before the first draw has built the face, the time is dropped and no redraw is requested.
   * postInvalidate lets this be called from a thread other than the UI thread.
   */
  public void setClockCalendar(long time) {
    if(initialized) {
      clockRenderer.setTime(time);
      postInvalidate();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (!initialized) {
      initRenderer();
    }
    canvas.drawColor(Color.TRANSPARENT);
    // Without a face for the current style there is nothing more to draw.
    if (clockRenderer == null) return;
    clockRenderer.drawTicks(canvas);
    clockRenderer.drawHands(canvas);
    clockRenderer.drawHub(canvas);
  }
}
