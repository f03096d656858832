/*
 * Checks how the tracker turns the stored start, end and chosen days into sleep time, moving the
 * shared wall clock between calls. Sleep time is any time outside the chosen days' windows.
 */
package com.htc.doze;

import static com.htc.doze.DozeServiceTest.setWallClock;
import static com.htc.doze.DozeServiceTest.wallClock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.htc.doze.util.DozeSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DozeTimeTrackerTest {

    private final DozeSettings settings = new DozeSettings(RuntimeEnvironment.getApplication());
    /**
     * Shares the settings object above, so values set inside a test reach the tracker without
     * building it again.
     */
    private final DozeTimeTracker tracker = new DozeTimeTracker(settings);

    @Test
    public void windowPastMidnightBelongsToTheDayItStarts() {
        settings.setHourlyStart(wallClock(16, 22, 0));
        settings.setHourlyEnd(wallClock(16, 6, 0));
        // Wednesday only (bit 1 << 3): its window runs from Wednesday 22:00 to Thursday 06:00.
        settings.setDays(1 << 3);
        // Wednesday 05:00 lies in Tuesday's window, and Tuesday is not chosen, so it is sleep
        // time.
        setWallClock(16, 5, 0);
        assertTrue(tracker.isSleepTime());
        setWallClock(16, 12, 0);
        assertTrue(tracker.isSleepTime());
        setWallClock(16, 23, 0);
        assertFalse(tracker.isSleepTime());
        // Thursday 05:00 lies in Wednesday's window, so it is awake time even though Thursday is
        // not chosen.
        setWallClock(17, 5, 0);
        assertFalse(tracker.isSleepTime());
    }

    @Test
    public void sleepsOnDaysNotChosenAndWakesAtTheNextChosenStart() {
        // Friday only: on Wednesday at noon the next start is Friday at 07:00.
        settings.setDays(1 << 5);
        setWallClock(16, 12, 0);
        assertTrue(tracker.isSleepTime());
        assertEquals(wallClock(18, 7, 0), tracker.getNextTimeToTimeTick());
        settings.setScheduleEnabled(false);
        assertFalse(tracker.isSleepTime());
    }
}
