/*
 * Holds three result ids as boxed Long values with getters and setters. Because they are objects,
 * they stay null until set, so an absent id can be told apart from zero.
 */
package ir.co.meldavo.pos.view.ghadir;

public class InfoVerifyPayment {
    private Long resualtMainId;
    private Long resualtSanadId;
    private Long resualtSandoghId;

    public Long getResualtMainId() {
        return resualtMainId;
    }

    public Long getResualtSanadId() {
        return resualtSanadId;
    }

    public Long getResualtSandoghId() {
        return resualtSandoghId;
    }

    public void setResualtMainId(Long resualtMainId) {
        this.resualtMainId = resualtMainId;
    }

    public void setResualtSanadId(Long resualtSanadId) {
        this.resualtSanadId = resualtSanadId;
    }

    public void setResualtSandoghId(Long resualtSandoghId) {
        this.resualtSandoghId = resualtSandoghId;
    }
}
