/*
 * Mutable holder for a start and an end value; the setters do not check that start comes before
 * end.
 */
package timing;

public class TimeRange {
    private long start;
    private long end;

    public long getEnd() {
        return end;
    }

    public long getStart() {
        return start;
    }

    public void setEnd(long endTime) {
        end = endTime;
    }

    public void setStart(long startTime) {
        start = startTime;
    }
}
