/*
 * Collects column values for one tashims row and writes them through the content resolver. Each
 * setter puts one column into the inherited values map and returns this, so calls chain before
 * insert or update sends the collected values.
 */
package sheba;

import android.content.Context;
import android.net.Uri;

import provider.ContentWriter;

/**
 * Row writer for the tashims table.
 */
public class AccountWriter extends ContentWriter {

    /**
     * Returns the content {@link Uri} of the tashims table.
     */
    @Override
    public Uri getUri() {
        return AccountContract.CONTENT_URI;
    }


    public AccountWriter setIdx(String value) {
        values.put("idx", value);
        return this;
    }


    public AccountWriter setSheba(String value) {
        values.put("sheba", value);
        return this;
    }


    public AccountWriter setExtra1(String value) {
        values.put("extra1", value);
        return this;
    }


    public AccountWriter setBankName(String value) {
        values.put("bankname", value);
        return this;
    }


    public AccountWriter setAccountHolderName(String value) {
        values.put("account_holder_name", value);
        return this;
    }


    public AccountWriter setCaption(String value) {
        values.put("caption", value);
        return this;
    }


    public AccountWriter setExtra2(String value) {
        values.put("extra2", value);
        return this;
    }


    public AccountWriter setPercent(String value) {
        values.put("percent", value);
        return this;
    }

    /**
     * A null where passes no selection, so the provider decides which rows change; otherwise the
     * query's selection and arguments pick the rows. Returns the count reported by the resolver.
     */
    public int update(Context cr, AccountQuery where) {
        return cr.getContentResolver().update(getUri(), getValues(),
                where == null ? null : where.getSelection(), where == null ? null : where.getSelectionArgs());
    }
}
