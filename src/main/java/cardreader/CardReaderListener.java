/*
 * The magnetic card reader's events: a swiped track, or, before the track is used, the pending
 * work or missing condition that has to be dealt with first.
 */
package cardreader;

public interface CardReaderListener {
    void onCardRead(String track2);

    // Not every screen sends pending advice from the reader.
    default void onNeedAdvice(String track2) {
    }

    void onNeedReversal(String track2);

    void onNeedReversalPrint(String track2);

    void onNeedTransactionPrint();

    void onErrorNoInternet();

    void onErrorDeviceIsDeActive();

    void onErrorProblemReaderCardData();
}
