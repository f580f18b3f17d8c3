/*
 * Keeps one shared SerialGenerator behind a lazily created instance, reading the serial from it
 * via getInfo(7) with a log entry, and passing timestamps on to its setTime.
 */
package app.device;

import calendar.CalendarUtils;
import hardware.SerialGenerator;
import logging.Logger;

public class DeviceSerial {
    private static DeviceSerial instance;

    private final SerialGenerator generator;

    private DeviceSerial() {
        generator = new SerialGenerator();
    }


    /**
     * Creates the instance on the first call only; every later call returns that same object, so
     * all callers share one generator.
     */
    public static DeviceSerial getInstance() {
        if (instance == null) {
            instance = new DeviceSerial();
        }

        return instance;
    }


    public String getSerialNumber() {
        String serial = generator.getInfo(7);

        Logger.log(this, "device serial number is : " + serial);

        return serial;
    }


    /**
     * Ten-character input gets the current year string prefixed, goes through parseTehranTimestamp
     * and is turned back into text; input of any other length reaches setTime unchanged. A null
     * argument throws at the length check, after the log line.
     */
    public void saveTime(String unixTimestamp) {
        Logger.log(DeviceSerial.class.getName(), "time=" + unixTimestamp);

        String newTimeStamp = unixTimestamp;

        if (unixTimestamp.length() == 10) {
            String year = String.valueOf(CalendarUtils.currentYear());

            newTimeStamp = unixTimestamp + "";

            newTimeStamp = "" + CalendarUtils.parseTehranTimestamp(year + newTimeStamp);
        }

        generator.setTime(newTimeStamp);
    }
}
