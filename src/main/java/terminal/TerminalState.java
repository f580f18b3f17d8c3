/*
 * Whether the terminal is ready: set up for a basic transaction (keys, switch address, merchant
 * and terminal ids), as PosChecks tells it.
 */
package terminal;

import app.billing.PosChecks;

public class TerminalState {
    private static final TerminalState instance = new TerminalState();

    public static TerminalState getInstance() {
        return instance;
    }

    public boolean isReady() {
        return PosChecks.isReadyForBasicTransaction();
    }
}
