/*
 * Client-side wrapper around a remote contact-card reader service reached through an IBinder. A
 * local opened flag enforces call order: open or openWithParams must succeed before detect, reset
 * or transmitApdu reach the service, and close clears the flag again. Any call made in the wrong
 * state returns -1 without contacting the service. A call whose remote invocation throws
 * RemoteException also returns -1. One per-instance Binder token identifies this client to the
 * service, both when powering on and when removing the callback.
 */
package cardreader;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.Objects;

import app.debug.AppLog;
import apdu.ApduResponse;

public class IccCardReader {
    private PosIccCardReaderImpl mCardReader;
    private boolean opened;
    /**
     * The same token object goes to both powerOnWithCallback and removeCallback, so the service
     * can pair a close with its open.
     */
    private IBinder token;      // 打开/关闭时传给服务端的标识

    protected IccCardReader(IBinder reader) {
        mCardReader = PosIccCardReaderImpl.PosIccCardReaderImplStub.asInterface(reader);
        opened = false;
        token = new Binder();
    }

    /**
     * 关闭接触式卡片检测功能
     *
     * @return 0-success; 未打开时返回 -1
     */
    public int close() {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        // A RemoteException also yields -1 and leaves opened true, so close can be retried.
        int result = -1;
        if (!opened) {
            AppLog.logErr("PosIccCardReader", "close:: device is not opened!");
            return result;
        }

        try {
            result = mCardReader.removeCallback(token);
            if (result == 0) {
                // Only a 0 result from the service clears the flag. Any other value keeps the
                // reader treated as open.
                opened = false;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取接触式卡的类型
     *
     * @return 卡类型；未打开或出错时返回 -1
     */
    public int detect() {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        int result = -1;
        if (!opened) {
            AppLog.logErr("PosIccCardReader", "detect:: device is not opened!");
            return result;
        }

        try {
            // The service's value is passed through unchanged, so a -1 from the service looks the
            // same as a local not-opened result.
            result = mCardReader.getCardType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 打开卡槽CPU卡检测功能(上电参数为 0x00)
     *
     * @return 0-success; 已打开时返回 -1
     */
    public int open() {
        byte[] powerMode = new byte[1];
        // The default power-on parameter is a single 0x00 byte.
        powerMode[0] = 0x00;

        return openWithParams(powerMode);
    }

    /**
     * 打开卡槽CPU卡检测功能(可以指定上电参数)
     *
     * @param powerOnParam 上电参数
     * @return 0-success; 已打开时返回 -1
     */
    public int openWithParams(final byte[] powerOnParam) {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        int result = -1;
        if (opened) {
            AppLog.logErr("PosIccCardReader", "open:: device is already opened!");
            return result;
        }

        try {
            result = mCardReader.powerOnWithCallback(powerOnParam, token);
            if (result == 0) {
                // The flag is set only on a 0 result. A failed or throwing power-on leaves the
                // reader closed, so open can be called again.
                opened = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 获取卡槽状态
     *
     * @return 卡槽状态；未打开或出错时返回 -1
     */
    public int reset() {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        int result = -1;
        if (!opened) {
            AppLog.logErr("PosIccCardReader", "reset:: device is not opened!");
            return result;
        }

        try {
            // The value returned is whatever getSlotStatus reports; this method makes no other
            // service call.
            result = mCardReader.getSlotStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 发送CPU卡APDU指令数据
     *
     * @param sendData 要发送的APDU指令
     * @return 服务端返回值；未打开或出错时返回 -1
     */
    public int transmitApdu(final byte[] sendData, ApduResponse sw, ApduResponse rsp) {
        Objects.requireNonNull(mCardReader, "mCardReader is null!!");
        int result = -1;
        if (!opened) {
            AppLog.logErr("PosIccCardReader", "transmitApdu:: device is not opened!");
            return result;
        }

        try {
            // sendData, sw and rsp are handed to readCardData as they are. This method never reads
            // sw or rsp itself, so what they hold afterwards depends on the service.
            result = mCardReader.readCardData(sendData, sw, rsp);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
}
