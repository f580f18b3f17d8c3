/*
 * Reported by the switch and TMS clients when the read times out after the request went out: the
 * host may have acted on it, so the screens send a reversal.
 */
package exceptions;

public class ResponseTimeoutException extends Exception {
}
