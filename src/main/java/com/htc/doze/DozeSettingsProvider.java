package com.htc.doze;

import android.content.Context;

/**
 * The doze parameters that the app's own resources set.
 */
public class DozeSettingsProvider {

    private final Context context;

    public DozeSettingsProvider(Context context) {
        this.context = context;
    }

    /**
     * Whether a proximity check comes before a pulse.
     */
    public boolean isProximityCheckBeforePulse() {
        return context.getResources().getBoolean(R.bool.doze_proximity_check_before_pulse);
    }

    /**
     * The pick-up debounce, in ms.
     */
    public int getPickupDebounceMs() {
        return context.getResources().getInteger(R.integer.doze_pickup_debounce_ms);
    }
}
