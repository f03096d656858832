package com.htc.doze;

import com.htc.doze.util.DozeSettings;
import com.htc.doze.util.WakeLocker;

import java.util.ArrayDeque;

/**
 * The doze state machine. Each requested state is told to every trigger, in the order given to
 * setTriggers, while the wake lock is held. A request made while triggers are being told runs
 * after the current one.
 */
public class DozeController {

    public enum DozeMode {
        UNINITIALIZED,
        INITIALIZED,
        DOZE,
        DOZE_AOD,
        DOZE_AOD_PAUSING,
        DOZE_AOD_PAUSED,
        DOZE_REQUEST_PULSE,
        DOZE_PULSING,
        DOZE_PULSE_DONE,
        DOZE_REQUEST_SLEEP,
        FINISH
    }

    /**
     * Told of every state change.
     */
    public interface DozeTrigger {
        void onTransition(DozeMode oldState, DozeMode newState);
    }

    /**
     * Takes the screen state events (android.view.Display states), and the end of the doze.
     */
    public interface DozeEventSource {
        void onEvent(int state);

        /**
         * Ends the doze once the machine has reached FINISH.
         */
        void finish();

        /**
         * Hands each event on to the source given to its constructor.
         */
        class DozeEventBase implements DozeEventSource {
            private final DozeEventSource upstream;

            public DozeEventBase(DozeEventSource upstream) {
                this.upstream = upstream;
            }

            @Override
            public void onEvent(int state) {
                upstream.onEvent(state);
            }

            @Override
            public void finish() {
                upstream.finish();
            }
        }
    }

    private final DozeEventSource eventSource;
    private final DozeSettings settings;
    private final WakeLocker wakeLock;
    private final ArrayDeque<DozeMode> requests = new ArrayDeque<>();
    private DozeTrigger[] triggers = new DozeTrigger[0];
    private DozeMode state = DozeMode.UNINITIALIZED;
    private int pulseReason;

    public DozeController(DozeEventSource eventSource, DozeSettings settings, WakeLocker wakeLock) {
        this.eventSource = eventSource;
        this.settings = settings;
        this.wakeLock = wakeLock;
    }

    public void setTriggers(DozeTrigger[] triggers) {
        this.triggers = triggers;
    }

    public DozeMode getState() {
        return state;
    }

    public int getPulseReason() {
        return pulseReason;
    }

    public boolean isAodMode() {
        return settings.isAlwaysOnEnabled();
    }

    /**
     * In always-on mode the clock stays on, so there is nothing to pulse.
     */
    public boolean isPulseBlocked() {
        return isAodMode();
    }

    public void requestState(DozeMode newState) {
        requests.add(newState);
        if (requests.size() > 1) {
            return;
        }
        wakeLock.runWithLock(() -> {
            while (!requests.isEmpty()) {
                transition(requests.peek());
                requests.remove();
            }
        }).run();
    }

    /**
     * Only DOZE can pulse: in always-on mode pulses are blocked.
     */
    public void requestPulse(int reason) {
        if (state == DozeMode.DOZE) {
            pulseReason = reason;
            requestState(DozeMode.DOZE_REQUEST_PULSE);
        }
    }

    private void transition(DozeMode newState) {
        DozeMode oldState = state;
        if (oldState == DozeMode.FINISH) {
            return;
        }
        state = newState;
        DozeLog.traceState(newState);
        for (DozeTrigger trigger : triggers) {
            trigger.onTransition(oldState, newState);
        }
        if (newState == DozeMode.FINISH) {
            eventSource.finish();
        }
        // These two move on by themselves unless a trigger asked for another state.
        boolean passing = newState == DozeMode.INITIALIZED || newState == DozeMode.DOZE_PULSE_DONE;
        if (passing && requests.size() == 1) {
            requests.add(isAodMode() ? DozeMode.DOZE_AOD : DozeMode.DOZE);
        }
    }
}
