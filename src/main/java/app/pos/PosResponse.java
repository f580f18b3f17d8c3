/*
 * Response holder: a status flag, a service description and an AccountSummary keyed info; the
 * fields are public despite the getters.
 */
package app.pos;

import e3.b_2;

public class PosResponse {

    @b_2("status")
    public boolean status;

    @b_2("posServiceDescription")
    public String posServiceDescription;

    @b_2("info")
    public AccountSummary info;

    public String getPosServiceDescription() {
        return posServiceDescription;
    }

    public boolean getStatus() {
        return status;
    }

}
