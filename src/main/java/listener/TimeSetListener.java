/*
 * Receives the hour and minute picked in the time dialog for the field of the given type.
 */
package listener;

public interface TimeSetListener {
    void onTimeSet(int type, int hourOfDay, int minute);
}
