/*
 * Receives the shift entered in the shift dialog, or null when it was cancelled.
 */
package shift;

import schedule.ScheduleItem;

public interface ShiftCallback {
    void onShiftResult(ScheduleItem shift);
}
