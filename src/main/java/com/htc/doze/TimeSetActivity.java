/*
 * Settings screen for the always-on display. A radio list has one row per entry of the aod_value
 * array; picking a row stores that row's timeout. It also writes doze_always_on as 1 for the row
 * at aodOnIndex and 0 for any other row. A schedule checkbox gates the start-time, end-time and
 * days rows, and the days dialog keeps a seven-bit day mask. selectedMap tracks the checked row,
 * and the schedule rows are enabled only when the AOD row is checked and the stored schedule flag
 * is on. A content observer on the 12/24-hour setting is registered in onResume and removed in
 * onPause.
 */
package com.htc.doze;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.htc.doze.util.DozeSettings;
import com.htc.doze.util.MemoryTrimmer;
import com.htc.doze.util.ModeViewHolder;
import com.htc.doze.util.TimeFormatter;
import com.htc.doze.util.WindowStyler;

import java.util.Calendar;

public class TimeSetActivity extends Activity {

  private final static String TAG = "TimeSetActivity";

  /**
   * Keyed by row index. onCreate fills it by comparing each aod_value with the current timeout, so
   * no row is checked if nothing matches.
   */
  private SparseBooleanArray selectedMap = new SparseBooleanArray();// only one entry is true
  private CheckBox scheduleCheck;
  private TextView scheduleText;
  private RelativeLayout scheduleLayout;
  private TextView scheduleTitle;      

  public boolean pendingSchedule = true;
  public boolean scheduleEnabled = true;
  private String[] displaySubtitles;
  private String[] displayTitles;
  private LinearLayout startLayout;
  private LinearLayout endLayout;
  private LinearLayout daysLayout;
  private TextView startTitle;
  private TextView endTitle;
  private TextView daysTitle;
  DozeSettings settings;
  private TextView startTimeView;
  private TextView endTimeView;
  /**
   * Shared by showTimePicker and its callback, both of which overwrite its time before reading it.
   */
  private Calendar calendar = Calendar.getInstance();
  private String timeText;
  private RecyclerView mModeList;
  /**
   * Day index i maps to bit 1 << i; for example, days 0 and 2 give 1 | 4 = 5, and all seven days
   * give 127.
   */
  private static final SparseIntArray DAY_FLAGS = new SparseIntArray() {{
      put(0, 1);
      put(1, 2);
      put(2, 4);
      put(3, 8);
      put(4, 16);
      put(5, 32);
      put(6, 64);
    }};
  private String[] daysLong;
  private String[] daysShort;
    private TextView daysSubtitle;
  /**
   * 127 has all seven day bits set; onCreate replaces it with the stored mask.
   */
  private int savedDays = 127;
  private int selectedDays = 127;
  private AlertDialog daysDialog;
  private String daysSummary;

  /**
   * Row indexes into aodValues: aodOnIndex is the always-on row, and timeoutIndex is the row
   * checkAodState falls back to.
   */
  private int aodOnIndex = 1;
  private int timeoutIndex = 0;
  private int[] aodValues;
  /**
   * onCreate replaces this with the stored timeout before anything compares it.
   */
  private int currentAodValue = Integer.MAX_VALUE;
  private DisplayAdapter adapter;
        
    
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mainset);
    displayTitles = getResources().getStringArray(R.array.display_time);
    displaySubtitles = getResources().getStringArray(R.array.display_time_text);
    settings = new DozeSettings(this);
    currentAodValue = settings.getTimeoutSeconds();
    scheduleEnabled = settings.isScheduleEnabled();
    aodValues = getResources().getIntArray(R.array.aod_value);
    // Needs aodValues loaded, since it indexes the array, and runs before selectedMap is filled so
    // the checked row reflects the corrected value.
    checkAodState();

    for(int i = 0; i < aodValues.length; ++i) {
      selectedMap.put(i, aodValues[i] == currentAodValue);
    }
    mModeList = findViewById(R.id.display_list);
    mModeList.setLayoutManager(new LinearLayoutManager(this));
    adapter = new DisplayAdapter();
    mModeList.setAdapter(adapter);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    setActionBarTitle(getResources().getString(R.string.doze_display_always_option));

    startLayout = findViewById(R.id.start_ll);
    endLayout = findViewById(R.id.end_ll);
    daysLayout = findViewById(R.id.days_ll);

    startTimeView = findViewById(R.id.start_time);
    endTimeView = findViewById(R.id.end_time);
    daysSubtitle = findViewById(R.id.days_sub_title);
    startTitle = findViewById(R.id.start_title);
    endTitle = findViewById(R.id.end_title);
    daysTitle = findViewById(R.id.days_title);


    startLayout.setOnClickListener(new View.OnClickListener() {
        @Override
          public void onClick(View v) {
              showTimePicker(true);
          }
      });
    endLayout.setOnClickListener(new View.OnClickListener() {
        @Override
          public void onClick(View v) {
              showTimePicker(false);
          }
      });
    daysLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showDaysDialog();
        }
      });
    // Writes into startTimeView and endTimeView, so it must come after their findViewById calls.
    refreshTimes();
    daysLong = getResources().getStringArray(R.array.days_time);
    // updateDaysSummary indexes daysLong and daysShort, so both arrays are loaded before it runs.
    savedDays = selectedDays = settings.getDays();
    daysShort = getResources().getStringArray(R.array.days_time_simple);
    updateDaysSummary();
    daysSubtitle.setText(daysSummary);
        
    scheduleLayout = findViewById(R.id.display_set_schedule_layout);
    scheduleLayout.setOnClickListener(new ScheduleClickListener());
    scheduleCheck = findViewById(R.id.set_schedule_check);
    scheduleText = findViewById(R.id.set_schedule_text);
    scheduleTitle = findViewById(R.id.set_schedule_title);
    // The stored state is set before the listener is attached, so loading it does not write back
    // to settings.
    scheduleCheck.setChecked(settings.isScheduleEnabled());
    scheduleCheck.setOnCheckedChangeListener(new CheckChangeListener());
    // Schedule controls start enabled only when the always-on row is the checked one.
    setScheduleEnabled(selectedMap.get(aodOnIndex), true);

    WindowStyler.applyNavigationBarStyle(this);
  }

  @Override protected void onStop() {
    super.onStop();
    MemoryTrimmer.trimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
  }

  @Override protected void onResume() {
    super.onResume();
    setActionBarTitle(getResources().getString(R.string.doze_display_always_option));
    // Registered here and removed in onPause, so the observer is only live while the screen is in
    // the foreground.
    getContentResolver().registerContentObserver(Settings.System.getUriFor("time_12_24"), true, timeObserver);
    refreshTimes();
    adapter.notifyDataSetChanged();
  }

  public void setActionBarTitle(CharSequence title) {
    if (getActionBar() != null)
      getActionBar().setTitle(title);
  }

  private void refreshTimes() {
    showTime(settings.getHourlyStart(), true);
    showTime(settings.getHourlyEnd(), false);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    // Returning false means the options menu is not shown even though it was inflated.
    return false;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public void onBackPressed() {
    scheduleEnabled = settings.isScheduleEnabled();
    setActionBarTitle(getResources().getString(R.string.doze_display_always_option));
    refreshTimes();
    adapter.notifyDataSetChanged();
    super.onBackPressed();
  }

  /**
   * Only the in-memory value is corrected. If always-on is enabled but the timeout differs from
   * aodValues[1], it becomes aodValues[1]. If always-on is disabled but the timeout equals
   * aodValues[1], it becomes aodValues[0].
   */
  private void checkAodState() {
    if (settings.isAlwaysOnEnabled()) {
      if (currentAodValue != aodValues[aodOnIndex]) {
        Log.w(TAG, "AOD state incorrectly!! " + "changed to AOD mode");
        currentAodValue = aodValues[aodOnIndex];
      }
    } else {
      if (currentAodValue == aodValues[aodOnIndex]) {
        Log.w(TAG, "AOD state incorrectly!! " + "changed to timeout mode");
        currentAodValue = aodValues[timeoutIndex];
      }
    }
  }

  /**
   * With needSetSchedule false, as from the checkbox listener, the schedule row itself is left
   * untouched. The time and day rows always follow enable AND the stored schedule flag, so that
   * flag must be saved before this is called.
   */
  private void setScheduleEnabled(boolean enable ,boolean needSetSchedule) {
    if (needSetSchedule) {
      scheduleLayout.setEnabled(enable);
      scheduleText.setEnabled(enable);
      scheduleTitle.setEnabled(enable);
      scheduleCheck.setEnabled(enable);
    }
    boolean schEnable = enable && settings.isScheduleEnabled();
    startLayout.setEnabled(schEnable);
    endLayout.setEnabled(schEnable);
    daysLayout.setEnabled(schEnable);
    startTimeView.setEnabled(schEnable);
    endTimeView.setEnabled(schEnable);
    daysSubtitle.setEnabled(schEnable);
    startTitle.setEnabled(schEnable);
    endTitle.setEnabled(schEnable);
    daysTitle.setEnabled(schEnable);
  }

  private void showTimePicker(final boolean isStart) {
    long startTime = settings.getHourlyStart();
    long endTime = settings.getHourlyEnd();
    // The stored millis are used only for the picker's initial hour and minute.
    calendar.setTimeInMillis(isStart ? startTime : endTime);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);

    new TimePickerDialog(this, 0, new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
          Log.d(TAG, "showHourlyDialog hourOfDay = " + hourOfDay);
          // The chosen time is stored on today's date with seconds and millis zeroed; picking
          // 22:30, for example, stores today at 22:30:00.000 local time.
          TimeSetActivity.this.calendar.setTimeInMillis(System.currentTimeMillis());
          TimeSetActivity.this.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
          TimeSetActivity.this.calendar.set(Calendar.MINUTE, minuteOfHour);
          TimeSetActivity.this.calendar.set(Calendar.MILLISECOND, 0);
          TimeSetActivity.this.calendar.set(Calendar.SECOND, 0);
          long timeInMillis = TimeSetActivity.this.calendar.getTimeInMillis();
          if (isStart)
            TimeSetActivity.this.settings.setHourlyStart(timeInMillis);
          else
            TimeSetActivity.this.settings.setHourlyEnd(timeInMillis);
          showTime(timeInMillis, isStart);
        }
      }, hour, minute, DateFormat.is24HourFormat(this)).show();
  }

  private void showTime(long timeInMillis, boolean isStart) {
    timeText = TimeFormatter.format(timeInMillis, this);
    if (isStart) {
      startTimeView.setText(timeText);
    } else {
      endTimeView.setText(timeText);
    }
  }

  private void showDaysDialog() {
    updateDaysSummary();
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.doze_display_always_days);
    builder.setMultiChoiceItems(daysLong, mSelected, new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
          // Sets or clears one bit in the pending mask; for example, 127 with index 3 unchecked
          // gives 127 & ~8 = 119.
          int dayFlag = DAY_FLAGS.get(which);
          selectedDays = (isChecked ? selectedDays | dayFlag : selectedDays & ~dayFlag);
        }
      });
        
    builder.setCancelable(false);
    // A null listener here and a real one attached after show() stop the button from dismissing
    // automatically, so an empty choice can keep the dialog open. getButton only returns the
    // button once the dialog has been shown.
    builder.setPositiveButton(R.string.doze_dialog_done, null);
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Pending edits made in the dialog go back to the last committed mask.
          selectedDays = savedDays;
        }
      });
    daysDialog = builder.create();
    daysDialog.show();

    daysDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
        @Override
          public void onClick(View v) {
          // savedDays is updated before the empty check, so with no day chosen it becomes 0 while
          // the stored setting keeps the old mask.
          savedDays = selectedDays;
          updateDaysSummary();
          if (daysSummary.equals("")) {
            Toast.makeText(TimeSetActivity.this.getBaseContext(), "You must choose one day", Toast.LENGTH_SHORT).show();
          } else {
            TimeSetActivity.this.settings.setDays(savedDays);
            daysSubtitle.setText(daysSummary);
            daysDialog.dismiss();
          }
        }
      });
  }

  /**
   * One slot per day flag; it is refilled by updateDaysSummary and passed to the dialog as the
   * initial checks.
   */
  private boolean[] mSelected = new boolean[DAY_FLAGS.size()];
        
  /**
   * Rebuilds both mSelected and the summary from selectedDays; for example, mask 5 gives
   * daysShort[0] + "," + daysShort[2], and mask 0 gives "".
   */
  private void updateDaysSummary() {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < daysLong.length; i++) {
      mSelected[i] = ((selectedDays & DAY_FLAGS.get(i)) == DAY_FLAGS.get(i));
      if (mSelected[i]) {
        if (builder.length() > 0)
          builder.append(",");
        builder.append(daysShort[i]);
      } 
    }
    daysSummary = builder.toString();
  }

  @Override protected void onPause() {
    super.onPause();
    getContentResolver().unregisterContentObserver(timeObserver);
  }

  private ContentObserver timeObserver = new ContentObserver(null) {
    // Only logs: the current 24-hour setting, or an error with a stack trace when a time view is
    // missing.
    public void onChange(boolean selfChange, Uri uri) {
      super.onChange(selfChange, uri);
      if (startTimeView == null) 
        Log.e(TAG, "TextClock not found id = " + R.id.start_time, new Throwable());
      else if (endTimeView == null) 
        Log.e(TAG, "TextClock not found id = " + R.id.end_time, new Throwable());
      else 
        Log.d(TAG, "mContentObserver onChange is24HourModeEnabled = " 
              + DateFormat.is24HourFormat(getBaseContext()));
    }
  };

  public class DisplayAdapter extends RecyclerView.Adapter {

    @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createHolder(parent, viewType);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      bindItem((ModeViewHolder) holder, position);
    }

    @Override public int getItemCount() {
      // Zero rows until onCreate has loaded the titles.
      return displayTitles == null ? 0 : displayTitles.length;
    }

    public void bindItem(final ModeViewHolder holder, final int position) {
      // Tapping anywhere on the row checks its radio button, which runs the change listener set
      // below.
      holder.displayView.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            holder.radioButton.setChecked(true);
          }
        });
      holder.titleView.setText(displayTitles[position]);
      holder.textView.setText(displaySubtitles[position]);
      // A reused holder still carries its previous row's listener, which setChecked would run.
      holder.radioButton.setOnCheckedChangeListener(null);
      holder.radioButton.setChecked(selectedMap.get(position));
      holder.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Only the checked event acts; the loop leaves just this row true in selectedMap, and
            // unchecking events are ignored.
            if (isChecked) {
              for (int i = 0; i < selectedMap.size(); ++i) {
                selectedMap.put(i, position == i);
              }
              settings.setTimeoutSeconds(aodValues[position]);
              Settings.Secure.putInt(getContentResolver(), "doze_always_on", (position == aodOnIndex) ? 1 : 0);
              setScheduleEnabled(position == aodOnIndex, true);
              // Other rows' radio buttons only show the new selection after this delayed rebind,
              // which runs 250 ms later.
              holder.radioButton.postDelayed(new Runnable() {
                  public void run() {
                    DisplayAdapter.this.notifyDataSetChanged();
                  }
                }, 250L);
            }
          }
        });
    }

    public ModeViewHolder createHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.settings, parent, false);
      return new ModeViewHolder(view);
    }

  }

  private class ScheduleClickListener implements View.OnClickListener {

    @Override public void onClick(View v) {
      // Row taps flip the checkbox, so saving goes through CheckChangeListener.
      scheduleCheck.setChecked(!scheduleCheck.isChecked());
    }

  }

  private class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {

    @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // Saved first because setScheduleEnabled reads settings.isScheduleEnabled().
      settings.setScheduleEnabled(isChecked);
      setScheduleEnabled(isChecked, false);
    }

  }

}
