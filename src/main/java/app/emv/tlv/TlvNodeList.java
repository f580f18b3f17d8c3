/*
 * Holds a list of top-level TLV entries and searches them in list order, delegating each search to
 * the entries' own findFirst and findAll.
 */
package app.emv.tlv;

import java.util.ArrayList;
import java.util.List;

public class TlvNodeList {

    private final List<TlvEntry> nodes;

    protected TlvNodeList(List<TlvEntry> nodes) {
        this.nodes = nodes;
    }

    /**
     * Returns the first non-null result in list order, or null when no entry has a match.
     */
    public TlvEntry findFirst(TlvTag tag) {
        for (TlvEntry nd : nodes) {
            TlvEntry x = nd.findFirst(tag);
            if (x != null) {
                return x;
            }
        }
        return null;
    }

    public List<TlvEntry> findAll(TlvTag tag) {
        List<TlvEntry> all = new ArrayList<>();
        for (TlvEntry nd : nodes) {
            all.addAll(nd.findAll(tag));
        }
        return all;
    }

    public List<TlvEntry> getNodes() {
        return nodes;
    }
}
