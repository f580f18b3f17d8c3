/*
 * Hands a result Bundle to the shared PosEmvCoreClient through setParams, fetching the client
 * again on each construction.
 */
package app.device;

import android.os.Bundle;

import app.emv.kernel.PosEmvCoreClient;

public class ResultSender {
    private static PosEmvCoreClient service;

    public ResultSender() {
        service = PosEmvCoreClient.getInstance();
    }

    public void send(Bundle data) {
        service.setParams(data);
    }
}
