/*
 * Gson target for the account inquiry reply. status chooses between the confirmation dialog and a
 * snackbar showing posServiceDescription.
 */
package ir.co.meldavo.pos.view.ghadir;

public class QadirInquiry {
    /**
     * Carries the amount and names used for payment; it is null when the reply has no info object.
     */
    public Info info;
    public String posServiceDescription;
    public boolean status;

    public Info getInfo() {
        return info;
    }

    public String getPosServiceDescription() {
        return posServiceDescription;
    }

    public boolean isStatus() {
        return status;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public void setPosServiceDescription(String posServiceDescription) {
        this.posServiceDescription = posServiceDescription;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
