/*
 * Builds the always-on-display clock screen. It reads layout dimensions and the saved clock style,
 * inflates either the travel layout or a layout for that style into itself, looks up the text,
 * icon and clock child views, and then applies fonts for each style. The style is kept in a static
 * field that AodAnalogClockView reads through getClockStyle to choose its face, so the most
 * recently constructed instance sets it for every reader. Battery updates arrive through
 * onBatteryChanged and feed the battery drawable and the percent text, and any touch asks the host
 * refresher to refresh.
 */
package com.htc.doze.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.doze.R;
import com.htc.doze.battery.BatteryController;
import com.htc.doze.battery.BatteryMeterDrawable;
import com.htc.doze.clock.AodClockHost;
import com.htc.doze.util.DozeSettings;

public class AodClockView extends LinearLayout implements BatteryController.BatteryListener {

  /**
   * Filled by readDimens from dimension resources, as pixel values truncated to int.
   */
  public int marginTop = 0;

  public int layoutHeight = 0;
  public int screenHeight = 0;


  /**
   * Static so AodAnalogClockView can read it without a reference to this view. Styles 0 and 1 are
   * digital and 2 and 3 are analog; any other value falls back to the style 0 layout and fonts.
   */
  private static int clockStyle = 0;
  /**
   * Reference density for getUiResMultiplier: a display at exactly this dpi gets a multiplier of
   * 1.
   */
  public final float baseDpi = 640.0f;

  /**
   * Only the fields that the inflated branch looks up are set. The home and location fields are
   * set only in travel mode, and the current hour and minute fields are left null for analog
   * styles 2 and 3.
   */
  public TextView
      currentHourText, currentMinuteText, currentAmPmText,
      currentDateText, currentLocationText, homeHourText,
      homeMinuteText, homeAmPmText, homeDateText,
      homeLocationText,
      statusbarMoreText, batteryPercentText;
  private TextView currentColonText, homeColonText;
  public RelativeLayout mainLayout;
  public ImageView[] statusbarIcons;
  public ImageView batteryIcon;
  private AodFilteredDigitalClockView filteredDigitalClockView;
  public AodAnalogClockView analogClockView;

  AodClockHost.Refresher listener;
  DozeSettings clockStyleConfig;

  /**
   * Created in the constructor only after initViews, because it is attached to batteryIcon, which
   * initViews finds.
   */
  private final BatteryMeterDrawable batteryMeterDrawable;


  /**
   * Order matters: loadClockStyle must run before initViews, because initViews and applyTypefaces
   * both branch on clockStyle. The battery drawable can only be attached once initViews has found
   * batteryIcon.
   */
  public AodClockView(Context context, boolean isTravelMode, AodClockHost.Refresher listener) {
    super(context);

    readDimens();

    loadClockStyle(context);

    initViews(context, isTravelMode);


    this.listener = listener;
    setOnTouchListener(new ClockTouchListener());

    setOrientation(VERTICAL);


    batteryMeterDrawable = new BatteryMeterDrawable(context, new Handler(), context.getColor(R.color.batterymeter_frame_color));
    batteryIcon.setImageDrawable(batteryMeterDrawable);

  }

  /**
   * Inflating with attachToRoot true adds the layout under this view and returns this view, so
   * every lookup below searches the whole inflated tree.
   */
  private void initViews(Context context, boolean isTravelMode) {
    View view;
    if (isTravelMode) {
      view = LayoutInflater.from(context).inflate(R.layout.travelclockview, this, true);

      currentLocationText = view.findViewById(R.id.text_loc_current);
      homeHourText = view.findViewById(R.id.text_home_clock_hour);
      homeMinuteText = view.findViewById(R.id.text_home_clock_minute);
      homeDateText = view.findViewById(R.id.text_date_home);
      homeAmPmText = view.findViewById(R.id.text_clock_home_ampm);
      homeLocationText = view.findViewById(R.id.text_loc_home);
      currentHourText = view.findViewById(R.id.text_current_clock_hour);
      currentMinuteText = view.findViewById(R.id.text_current_clock_minute);
      currentColonText = view.findViewById(R.id.text_current_colon);
      homeColonText = view.findViewById(R.id.text_home_colon);

    } else {
      switch (clockStyle) {
        case 0:
          view = LayoutInflater.from(context).inflate(R.layout.digitalclockview01, this, true);
          currentHourText = view.findViewById(R.id.text_current_clock_hour);
          currentMinuteText = view.findViewById(R.id.text_current_clock_minute);
          break;
        case 1:
          view = LayoutInflater.from(context).inflate(R.layout.digitalclockview02, this, true);
          currentHourText = view.findViewById(R.id.text_current_clock_hour);
          currentMinuteText = view.findViewById(R.id.text_current_clock_minute);
          // Style 1 also drives the filtered view, which draws its hand around a point taken from
          // the hour text's pivot and width, scaled by the multiplier.
          filteredDigitalClockView =
              view.findViewById(R.id.filtered_digital_clock);
          filteredDigitalClockView.setUiResMultiplier(getUiResMultiplier());
          filteredDigitalClockView.setHourText(currentHourText);
          break;
        case 2:
        case 3:
          view = LayoutInflater.from(context).inflate(R.layout.analogclockview, this, true);
          analogClockView = view.findViewById(R.id.aodAnalogClockView);
          analogClockView.setUiResMultiplier(getUiResMultiplier());
          break;
        // An unknown style logs and falls back to the style 0 layout, which matches the default
        // branch in applyTypefaces.
        default:
          Log.w("AodClockView", "clock style initialization failed!");
          view = LayoutInflater.from(context).inflate(R.layout.digitalclockview01, this, true);
          currentHourText = view.findViewById(R.id.text_current_clock_hour);
          currentMinuteText = view.findViewById(R.id.text_current_clock_minute);
          break;
      }
    }

    // These ids are looked up in whichever layout was inflated, and findViewById returns null for
    // any id that layout lacks.
    mainLayout = view.findViewById(R.id.main_ui_relative_layout);
    currentAmPmText = view.findViewById(R.id.text_clock_current_ampm);
    currentDateText = view.findViewById(R.id.text_date_current);

    statusbarIcons = new ImageView[4];
    statusbarIcons[0] = view.findViewById(R.id.statusbar_icon1);
    statusbarIcons[1] = view.findViewById(R.id.statusbar_icon2);
    statusbarIcons[2] = view.findViewById(R.id.statusbar_icon3);
    statusbarIcons[3] = view.findViewById(R.id.statusbar_icon4);

    statusbarMoreText = view.findViewById(R.id.statusbar_more);

    batteryIcon = view.findViewById(R.id.battery_icon);
    batteryPercentText = view.findViewById(R.id.text_battery_percentage);

    // Fonts are applied last, once every text view for this branch has been found.
    applyTypefaces(clockStyle, isTravelMode);
  }

  /**
   * Each call loads a font file from the app assets. The branches mirror initViews so each touches
   * only the views its branch looked up; for example, styles 2 and 3 skip the hour and minute
   * text, which the analog branch never sets.
   */
  private void applyTypefaces(int clockStyle, boolean isTravelMode){
    AssetManager assetManager = getContext().getAssets();
    if(isTravelMode){
      currentHourText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-LightItalic.ttf"));
      currentMinuteText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-LightItalic.ttf"));
      currentColonText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-LightItalic.ttf"));
      currentAmPmText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-Italic.ttf"));

      currentLocationText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-Regular.ttf"));
      currentDateText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-Regular.ttf"));

      homeHourText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-ThinItalic.ttf"));
      homeMinuteText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-ThinItalic.ttf"));
      homeColonText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-ThinItalic.ttf"));
      homeAmPmText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-LightItalic.ttf"));

      homeLocationText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-Regular.ttf"));
      homeDateText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-Regular.ttf"));

      batteryPercentText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-Regular.ttf"));
      statusbarMoreText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-Regular.ttf"));

    } else {
      switch (clockStyle) {
        case 0:
          currentHourText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-ThinItalic.ttf"));
          currentMinuteText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-LightItalic.ttf"));
          currentDateText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-MediumItalic.ttf"));
          currentAmPmText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-MediumItalic.ttf"));
          batteryPercentText
              .setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-Regular.ttf"));
          statusbarMoreText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-Regular.ttf"));
          break;
        case 1:
          currentHourText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-LightItalic.ttf"));
          currentMinuteText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-ThinItalic.ttf"));
          currentDateText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-Light.ttf"));
          currentAmPmText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-Light.ttf"));
          batteryPercentText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-Light.ttf"));
          statusbarMoreText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-Regular.ttf"));
          break;
        case 2:
        case 3:
          currentAmPmText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-Regular.ttf"));
          currentDateText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-Regular.ttf"));
          batteryPercentText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-Regular.ttf"));
          statusbarMoreText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-Regular.ttf"));
          break;
        // Repeats the style 0 fonts, to match the layout fallback in initViews.
        default:
          Log.w("AodClockView", "clock typeface initialization failed!");
          currentHourText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-ThinItalic.ttf"));
          currentMinuteText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-LightItalic.ttf"));
          currentDateText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-MediumItalic.ttf"));
          currentAmPmText.setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-MediumItalic.ttf"));
          batteryPercentText
              .setTypeface(Typeface.createFromAsset(assetManager, "font/Roboto-Regular.ttf"));
          statusbarMoreText.setTypeface(Typeface.createFromAsset(assetManager,"font/Roboto-Regular.ttf"));
          break;
      }
    }
  }

  /**
   * getDimension returns pixels as a float, and the int cast truncates, so 123.9 px becomes 123.
   */
  private void readDimens(){
    marginTop = (int) getResources().getDimension(R.dimen.aod_layout_default_margin_top);
    screenHeight = (int) getResources().getDimension(R.dimen.aod_screen_height);
    layoutHeight = (int) getResources().getDimension(R.dimen.aod_layout_height);
  }

  /**
   * Divides the display's densityDpi by 640, so 480 dpi gives 0.75 and 560 dpi gives 0.875. The
   * digital and analog child views use this value to scale their drawing sizes, and each call logs
   * the values.
   */
  public float getUiResMultiplier(){
    int mDisplayDpi = getResources().getDisplayMetrics().densityDpi;
    float mDisplayDensity = getResources().getDisplayMetrics().density;
    float uiResMultiplier = mDisplayDpi / baseDpi;

    Log.d("AodClockView",
        "dpi = " + mDisplayDpi
            + ", density = " + mDisplayDensity
            + ", multiplier = " + uiResMultiplier);

    return uiResMultiplier;
  }

  /**
   * Multiplies by the display density and truncates, so 10 dp at density 2.625 gives 26.25 and
   * then 26.
   */
  public int dpToPx(int dp){
    float density = getResources().getDisplayMetrics().density;
    return (int)(dp * density);
  }

  /**
   * Overwrites the static style for all readers and keeps the settings object in clockStyleConfig.
   */
  private void loadClockStyle(Context context){
    clockStyleConfig = new DozeSettings(context);
    clockStyle = clockStyleConfig.getClockStyle();

    Log.d("AodClockView", "clock style config = " + Integer.toString(clockStyle));
  }

  /**
   * Returns the style most recently loaded by any AodClockView constructor, or 0 if none has been
   * constructed yet.
   */
  public static int getClockStyle(){
    return clockStyle;
  }

  /**
   * Passes every flag straight to the battery drawable and shows the level as a percentage, so
   * level 57 becomes "57%".
   */
  @Override
  public void onBatteryChanged(int level, boolean plugged, boolean charging, boolean timeout,
      boolean unsupported) {
    Log.d("AodClockView", "onBatteryLevelChanged (" + level + ", " + plugged + ", " + charging + ", " + timeout + ", " + unsupported +")");
    batteryMeterDrawable.onBatteryLevelChanged(level, plugged, charging, timeout, unsupported);
    batteryPercentText.setText(Integer.toString(level) + "%");
  }

  private class ClockTouchListener implements OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      // Fires for every touch event it receives, not only the first. Returning false leaves the
      // event unconsumed, so the view's own touch handling still runs.
      listener.refresh();
      return false;
    }
  }
}
