package com.lanvadex.breeze.builder;

/** Told by the Scheduler when this server starts or stops being the cluster's scheduler. */
public interface SchedulerListener
{
    void stateChanged(boolean isScheduler);
}
