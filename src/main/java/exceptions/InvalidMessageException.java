/*
 * Reported by the switch clients when a reply arrived but could not be read as a valid message;
 * the screens treat it like a timeout and send a reversal.
 */
package exceptions;

public class InvalidMessageException extends Exception {
}
