/*
 * Single-permit signal built on polling: set raises a flag, and a waiter checking about every 10
 * ms clears it under the lock. Each raised flag therefore releases one waiter, and repeated sets
 * before a wait collapse into one.
 */
package com.lanvadex.breeze_ext.arkadin.bamboo;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeoutException;

public class AutoResetEvent
{
    private final Object locker = new Object();
    private volatile boolean open = false;

    public void waitOne() throws InterruptedException
    {
        do
        {
            synchronized (locker)
            {
                if (open)
                {
                    open = false;
                    break;
                }
            }
            Thread.sleep(10);
        } while (true);
    }

    /**
     * The deadline is now plus the timeout, so a timeout of 0 or less throws TimeoutException
     * without checking the flag; 25 ms checks near 0, 10 and 20 ms before throwing.
     */
    public void waitOne(int timeoutInMilliSec) throws InterruptedException, TimeoutException
    {
        Calendar awakeCal = GregorianCalendar.getInstance();
        awakeCal.setTime(new Date());
        awakeCal.add(Calendar.MILLISECOND,timeoutInMilliSec);
        Date awake = awakeCal.getTime();
        while(new Date().before(awake))
        {
            synchronized (locker)
            {
                if (open)
                {
                    open = false;
                    return;
                }
            }

            Thread.sleep(10);
        }
        throw new TimeoutException();
    }

    public void set()
    {
        synchronized (locker)
        {
            open = true;
        }
    }
}
