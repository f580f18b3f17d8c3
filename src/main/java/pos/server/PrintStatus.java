/*
 * Receives the amount that PosSocketServer read from a cash register's PC2POS request
 * (CartActivity passes onAmountReceived).
 */
package pos.server;

public interface PrintStatus {
    void print(String amount);
}
