/*
 * Outcome of one ApiClient request, delivered on the main thread: the parsed reply, or the
 * exception that stopped the request or its parsing.
 */
package network;

public interface Callback<T> {
    void onSuccess(T response);

    void onError(Exception e);
}
