package com.lanvadex.breeze.sco;

/**
 * One attendance bucket of an event summary: how many attendees stayed between LB and UB percent
 * of the event's duration.
 */
public class AttendanceContainer {
    private final long lb;
    private final long ub;
    private final long count;

    public AttendanceContainer(long lb, long ub, long count) {
        this.lb = lb;
        this.ub = ub;
        this.count = count;
    }

    public long getLB() {
        return lb;
    }

    public long getUB() {
        return ub;
    }

    public long getCount() {
        return count;
    }
}
