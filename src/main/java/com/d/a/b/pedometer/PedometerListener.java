/*
 * Callback target for the parsers. Every method has an empty body, so a subclass overrides only
 * the events it needs and the rest are ignored.
 */
package com.d.a.b.pedometer;

import com.velraria.ble.profiles.pedometer.records.BytePair;
import com.velraria.ble.profiles.pedometer.records.CalendarDate;
import com.velraria.ble.profiles.pedometer.records.DateTimeRecord;
import com.velraria.ble.profiles.pedometer.records.ExactTimeRecord;
import com.velraria.ble.profiles.pedometer.records.PedometerHourData;
import com.velraria.ble.profiles.pedometer.records.TimerSettings;

import java.util.Collection;

public abstract class PedometerListener {
    public void onSyncStarted() { }
    
    public void onBatteryLevel(int level) { }
    
    public void onHourData(PedometerHourData hourData) { }
    
    public void onHourDataList(Collection<PedometerHourData> hourDataList) { }
    
    /**
     * Called for a 9-byte block with the hour records collected from 219-byte blocks since the
     * previous one, which may be an empty list, plus the new record.
     */
    public void onHourDataListAppended(Collection<PedometerHourData> hourDataList, PedometerHourData newData) { }
    
    public void onSoftwareVersion(BytePair version) { }
    
    public void onBeaconSettings(TimerSettings timerSettings) { }
    
    public void onSystemTime(ExactTimeRecord currentTime) { }
    
    public void onUserProfile(CalendarDate profileRecord) { }
    
    public void onDailyTarget(DateTimeRecord targetRecord) { }
}
