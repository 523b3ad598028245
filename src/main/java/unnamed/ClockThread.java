/*
 * Polls the system clock every two seconds; when the minute has changed, it writes a zero-padded
 * "HH:mm" string into the owner canvas's clockText and asks the canvas to refresh. The loop never
 * exits.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

final class ClockThread extends Thread {
    private MainCanvas owner;

    ClockThread(MainCanvas parent) {
        this.owner = parent;
    }

    public final void run() {
        // -1 matches no real minute, so the first pass always publishes the time.
        int lastMinute = -1;

        while (true) {
            this.owner.calendar.setTime(new Date(System.currentTimeMillis()));

            int hour = this.owner.calendar.get(Calendar.HOUR_OF_DAY);
            int minute = this.owner.calendar.get(Calendar.MINUTE);

            if (minute != lastMinute) {
                lastMinute = minute;
                this.owner.clockText = (hour < 10 ? "0" : "") + hour + ":"
                        + ((minute < 10) ? "0" : "") + minute;
                this.owner.refresh();
            }

            try {
                Thread.sleep(2000L);
            } catch (Exception e) {
            }
        }
    }
}
