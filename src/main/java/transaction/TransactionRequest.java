/*
 * The values of one contactless (Kahroba) transaction as the screens hand them to the EMV kernel
 * and collect them from its callbacks: type and amounts at the start, then the kernel type, the
 * card's TLV data, the VAS (Apple) result and data, and the final status (-999 until the kernel
 * ends the transaction).
 */
package transaction;

public class TransactionRequest {
    private int transType;
    private double amount;
    private double amountOther;
    private int status;
    private int kernelType;
    private int vasResult;
    private byte[] vasData;
    private byte[] transData;

    public void setTransType(int transType) {
        this.transType = transType;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setAmountOther(double amountOther) {
        this.amountOther = amountOther;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setKernelType(int kernelType) {
        this.kernelType = kernelType;
    }

    public void setVasResult(int vasResult) {
        this.vasResult = vasResult;
    }

    public void setVasData(byte[] vasData) {
        this.vasData = vasData;
    }

    public void setTransData(byte[] transData) {
        this.transData = transData;
    }
}
