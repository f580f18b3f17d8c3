/*
 * Client-side wrapper around a remote magnetic-stripe reader service, following the same
 * opened-flag discipline as the contact-card reader. A successful readMagCard call marks the
 * reader open. Only then can detect poll getStatus and getTraceData fetch one track's bytes. close
 * removes the callback registered under the same per-instance token. Calls made in the wrong
 * state, or whose remote call throws RemoteException, return -1, or null for track data.
 */
package cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Objects;

import app.debug.AppLog;

public class MagCardReader {
    private PosMagCardReaderImpl mCardReader;
    private boolean opened;
    /**
     * The same token is passed to readMagCard on open and to removeCallback on close.
     */
    private IBinder token;      // 打开/关闭时传给服务端的标识

    protected MagCardReader(IBinder reader) {
        mCardReader = PosMagCardReaderImpl.PosMagCardReaderImplStub.asInterface(reader);
        opened = false;
        token = new Binder();
    }

    /**
     * 关闭磁条卡检测功能
     *
     * @return 0-success; 未打开时返回 -1
     */
    public int close() {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        int result = -1;
        if (!opened) {
            AppLog.logErr("PosMagCardReader", "close:: device is not opened!");
            return result;
        }

        try {
            result = mCardReader.removeCallback(token);
            // Only a 0 result clears the flag. A failure leaves the reader open so close can be
            // retried.
            if (result == 0) {
                opened = false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取磁条卡刷卡状态
     *
     * @return 状态；未打开或出错时返回 -1
     */
    public int detect() {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        int result = -1;
        if (!opened) {
            AppLog.logErr("PosMagCardReader", "detect:: device is not opened!");
            return result;
        }

        try {
            result = mCardReader.getStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据编号获取磁条卡刷卡数据
     *
     * @param trackNo 轨道号
     * @return 轨道数据；未打开或出错时返回 null
     */
    public byte[] getTraceData(int trackNo) {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        // Unlike the int methods, this returns null both when the reader is not opened and when
        // the remote call throws.
        byte[] result = null;
        if (!opened) {
            AppLog.logErr("PosMagCardReader", "getTraceData:: device is not opened!");
            return result;
        }

        try {
            result = mCardReader.getTrackData(trackNo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 打开启动磁条卡刷卡流程(默认参数)
     *
     * @return 0-success; 已打开时返回 -1
     */
    public int open() {
        // The defaults are readMode 1, -1 for cardTrace and both track marks, beepNLed 0x30 and a
        // null isLockKeypad.
        return openWithParams(1, -1, -1, -1, (byte) 0x30, null);
    }

    /**
     * 打开启动磁条卡刷卡流程(可以指定参数)
     *
     * @return 0-success; 已打开时返回 -1
     **/
    public int openWithParams(int readMode, int cardTrace, int trace1Mark, int trace2Mark, byte beepNLed, byte[] isLockKeypad) {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        int result = -1;
        if (opened) {
            AppLog.logErr("PosMagCardReader", "open:: device is already opened!");
            return result;
        }

        try {
            // All six parameters go to readMagCard unchanged, together with the token.
            result = mCardReader.readMagCard(readMode, cardTrace, trace1Mark, trace2Mark, beepNLed, isLockKeypad, token);
            if (result == 0) {
                // The flag is set only on a 0 result, so a failed open can be retried.
                opened = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
}
