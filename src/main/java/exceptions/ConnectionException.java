/*
 * Reported by the switch and TMS clients when a connect attempt ends with neither a socket nor an
 * error of its own: no connection was made, so no request went out.
 */
package exceptions;

public class ConnectionException extends Exception {
}
