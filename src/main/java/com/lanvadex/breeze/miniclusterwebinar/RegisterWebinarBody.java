package com.lanvadex.breeze.miniclusterwebinar;

import java.util.Date;

/** JSON body of a webinar registration with the webinar config service; field names are the JSON names. */
public class RegisterWebinarBody {
    private final long accountId, scoId, sourceId, zoneId;
    private final Date startTime, endTime;
    private final long plannedCapacity, registeredCapacity;

    public RegisterWebinarBody(long accountId, long scoId, long sourceId, long zoneId, Date startTime, Date endTime,
                               long plannedCapacity, long registeredCapacity) {
        this.accountId = accountId;
        this.scoId = scoId;
        this.sourceId = sourceId;
        this.zoneId = zoneId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.plannedCapacity = plannedCapacity;
        this.registeredCapacity = registeredCapacity;
    }
}
