/*
 * Keeps a CardReaderThread reading in a loop. This object is the task's ResultListener, and each
 * onFinish opens a task again, so reading continues until stop closes it.
 */
package cardreader;

import android.app.Activity;

public class CardReader implements ResultListener {
    CardReaderThread task;
    CardReaderListener listener;

    public CardReader(Activity activity, CardReaderListener listener) {

        task =new CardReaderThread(listener,this);   //ارسال تسك به ترد
        this.listener=listener;
    }

    @Override
    public void onFinish() {

        start();
    }

    public void stop(){
        task.close();
    }

    public void start() {

        // open is only reached on a task still in Thread.State.NEW. A task that has left NEW is
        // closed and replaced by a new CardReaderThread with the same listener.
        if (task.getState()!= Thread.State.NEW) {
            stop();
            task =new CardReaderThread(listener,this);  //ارسال تسك به ترد
        }
        task.open();
    }
}
