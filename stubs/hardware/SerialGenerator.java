/*
 * Stand-in for the terminal's system information and clock service. getInfo(7) gives the
 * terminal's factory serial number; setTime sets the terminal clock from the epoch time text the
 * app passes (milliseconds, or seconds when ten digits or fewer), kept as an offset from the host
 * clock and read back with currentTimeMillis.
 */
package hardware;

public class SerialGenerator {
    private static final int INFO_SERIAL = 7;
    private static final String FACTORY_SERIAL = "D300N0000001";
    private static volatile long clockOffset;

    public String getInfo(int id) {
        return id == INFO_SERIAL ? FACTORY_SERIAL : null;
    }

    public void setTime(String time) {
        long value = Long.parseLong(time.trim());
        long millis = time.trim().length() <= 10 ? value * 1000 : value;
        clockOffset = millis - System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis() + clockOffset;
    }
}
