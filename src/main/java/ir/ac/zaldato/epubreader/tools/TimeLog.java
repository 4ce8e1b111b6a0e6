/*
 * Measures wall-clock time between named checkpoints and logs each interval through MLog. start
 * records a START entry; split and end(tag) append a checkpoint and log the time since the
 * previous one, and both end variants log the total since START.
 */
package ir.ac.zaldato.epubreader.tools;

import ir.misalia.tools.MLog;

import java.util.ArrayList;
import java.util.List;

public class TimeLog {
    /**
     * split and end rely on START at index 0; on an empty list, get(-1) or get(0) throws
     * IndexOutOfBoundsException.
     */
    private List<TimeTag> times = new ArrayList<TimeTag>();

    private class TimeTag {
        String tag;
        long time;

        private TimeTag(String tag, long time) {
            this.tag = tag;
            this.time = time;
        }

    }

    public static TimeLog startNew() {
        TimeLog t = new TimeLog();
        t.start();
        return t;
    }

    public void start() {
        times = new ArrayList<TimeTag>();
        times.add(new TimeTag("START", System.currentTimeMillis()));
    }

    public void split(String tag) {
        times.add(new TimeTag(tag, System.currentTimeMillis()));
        int index = times.size() - 1;
        // With START at 1000 ms and split("parse") at 1250 ms, this logs "parse: 250".
        long duration = times.get(index).time - times.get(index - 1).time;
        MLog.d(times.get(index).tag + ": " + duration);
    }

    public void end() {
        // Adds no entry, so it can be called repeatedly; each call measures from START up to the
        // current time.
        long total = System.currentTimeMillis() - times.get(0).time;
        MLog.d("Total: " + total);
    }
    public void end(String tag) {
        times.add(new TimeTag(tag, System.currentTimeMillis()));
        int index = times.size() -1 ;
        long duration = times.get(index).time - times.get(index - 1).time;
        MLog.d(times.get(index).tag + ": " + duration);
        long total = times.get(index).time- times.get(0).time;
        MLog.d("Total: " + total);
    }
}
