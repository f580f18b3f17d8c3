/*
 * Carries a payment verification result: a status flag, a service description text and an
 * InfoVerifyPayment detail object, each reached through a plain getter and setter with no checks.
 */
package ir.co.meldavo.pos.view.ghadir;

public class VerifyPayment
{
    private InfoVerifyPayment info;
    /**
     * status and posServiceDescription are public, so callers can also set them without the
     * setters.
     */
    public boolean status;
    public String posServiceDescription;

    public InfoVerifyPayment getInfoVerifyPayment() {
        return info;
    }

    public String getPosServiceDescription() {
        return posServiceDescription;
    }

    public boolean isStatus() {
        return status;
    }

    public void setInfoVerifyPayment(InfoVerifyPayment info) {
        this.info = info;
    }

    public void setPosServiceDescription(String posServiceDescription) {
        this.posServiceDescription = posServiceDescription;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
