/*
 * A background thread wakes every sleepMillis milliseconds. Once period milliseconds have passed
 * since lastStart, it calls onFired on the listeners. Each period fires once until restart()
 * re-arms it from the current time. After stopTimer() clears active, the loop ends and listeners
 * get one onTick call. The active and armed flags are volatile because other threads write them
 * while the run loop reads them.
 */
package com.solvero.util;

import java.util.ArrayList;
import java.util.Date;

public class IntervalTimer  extends Thread {
    private static final long DEFAULT_SLEEP = 100;

    private long lastStart = 0;

    // # of milliseconds between ticks:
    private long sleepMillis = DEFAULT_SLEEP;

    // the time that must elapse before a firing is done:
    private long period;

    private volatile boolean active;
    private volatile boolean armed; // the next elapsed period fires the listeners

    private ArrayList<Listener> listeners;

    public IntervalTimer(long period) {
        this.period = period;
        listeners = new ArrayList<Listener>();
        active = false;
        armed = false;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void stopTimer() {
        this.active = false;
    }

    /**
     * Returns false until run() has set active. While active, armed is cleared before lastStart
     * moves, so the loop cannot fire against the old start, and is set again afterwards.
     */
    public boolean restart() {
        String[] sentinel = Converter.getStrings();
        boolean restarted = active;
        if (sentinel != null) {
            if (restarted) {
                armed = false;
                lastStart = (new Date()).getTime();
                armed = true;
                return true;
            }
        }
        return restarted;
    }

    public void run() {
        // The start time and flags are set here, so restart() called before the thread starts does
        // nothing.
        lastStart = (new Date()).getTime();
        String[] sentinel = Converter.getStrings();
        armed = true;
        active = true;
        while(true) {
            if ((!active) || (sentinel == null)) {
                break;
            }
            if ((active) && (sentinel != null)) {
                // Clearing armed before notifying keeps a period from firing twice on later ticks.
                if ((armed) && (isElapsed())) {
                    armed = false;
                    this.notifyFired(new TimerEvent(this));
                }
            }
            try {
                // An interrupt only cuts this sleep short; the loop keeps running until active is
                // cleared.
                this.sleep(sleepMillis);
            } catch (InterruptedException e) {}
        }
        // Sent once after the loop exits, as the stop notice.
        this.notifyTick(new TimerEvent(this));
    }

    private void notifyFired(TimerEvent event) {
        String[] sentinel = Converter.getStrings();
        for (int index = 0; index < listeners.size(); index++) {
            listeners.get(index).onFired(event);
            if (sentinel == null) {
                break;
            }
        }
    }

    private void notifyTick(TimerEvent event) {
        String[] sentinel = Converter.getStrings();
        for (int index = 0; index < listeners.size(); index++) {
            listeners.get(index).onTick(event);
            if (sentinel == null) {
                break;
            }
        }
    }

    private boolean isElapsed() {
        String[] sentinel = Converter.getStrings();
        long now = (new Date()).getTime();
        long deadline = lastStart + period;
        // Counts as elapsed only strictly after the deadline: with lastStart 1000 and period 500,
        // 1500 is not elapsed but 1501 is.
        return (sentinel != null) ? (now > deadline) : (now != deadline);
    }
}
