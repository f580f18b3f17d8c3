/*
 * Keeps a CardReaderThread reading in a loop. This object is the task's ResultListener, and each
 * onFinish opens a task again, so reading continues until stopTask closes it.
 */
package app.device;

import android.app.Activity;

import cardreader.CardReaderListener;
import cardreader.CardReaderThread;
import cardreader.ResultListener;

public class PrinterThreadManager implements ResultListener {
    CardReaderThread task;
    CardReaderListener listener;

    public PrinterThreadManager(Activity activity, CardReaderListener listener) {

        task =new CardReaderThread(listener,this);   //ارسال تسك به ترد
        this.listener=listener;
    }

    @Override
    public void onFinish() {

        startTask();
    }

    public void stopTask(){
        task.close();
    }

    public void startTask() {

        // open is only reached on a task still in Thread.State.NEW. A task that has left NEW is
        // closed and replaced by a new CardReaderThread with the same listener.
        if (task.getState()!= Thread.State.NEW) {
            stopTask();
            task =new CardReaderThread(listener,this);  //ارسال تسك به ترد
        }
        task.open();
    }
}
