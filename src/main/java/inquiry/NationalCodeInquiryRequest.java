/*
 * National-code inquiry body of the Ghadir server: the customer's national code and the device
 * serial as terminal id; the reply lists that person's accounts and loans.
 */
package inquiry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NationalCodeInquiryRequest {
    @Expose
    @SerializedName("nationalCode")
    private String nationalCode;

    @Expose
    @SerializedName("terminalId")
    private String terminalId;

    public NationalCodeInquiryRequest(String nationalCode, String terminalId) {
        this.nationalCode = nationalCode;
        this.terminalId = terminalId;
    }
}
