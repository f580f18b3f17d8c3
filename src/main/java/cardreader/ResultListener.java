/*
 * Told by the card reader thread when it has handed a swipe's event to its listener, so the
 * owner can open the reader again for the next card.
 */
package cardreader;

public interface ResultListener {
    void onFinish();
}
