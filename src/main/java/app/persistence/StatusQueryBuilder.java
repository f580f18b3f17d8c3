/*
 * Builds a status-table query whose selection restricts status_id through the inherited whereIn.
 * StatusDao passes the single value "1".
 */
package app.persistence;

import android.net.Uri;

import provider.ContentQuery;

public class StatusQueryBuilder extends ContentQuery<StatusQueryBuilder> {
    @Override
    protected Uri getContentUri() {
        return StatusContract.CONTENT_URI;
    }

    public StatusQueryBuilder byStatusId(String... status_id) {
        addCondition("status_id", status_id);
        return this;
    }
}
