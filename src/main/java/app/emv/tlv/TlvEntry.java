/*
 * One BER-TLV element: its tag, its value bytes and, when it was read as constructed, the
 * elements inside the value (an element built from a tag and bytes is primitive). The value is
 * given as bytes (getRawValue) or as uppercase hex text (getValue, also getText, getHexValue and
 * getValueText).
 */
package app.emv.tlv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TlvEntry {
    private final TlvTag tag;
    private final byte[] value;
    final List<TlvEntry> children;

    public TlvEntry(TlvTag tag, byte[] value) {
        this(tag, value, null);
    }

    TlvEntry(TlvTag tag, byte[] value, List<TlvEntry> children) {
        this.tag = tag;
        this.value = value;
        this.children = children;
    }

    public TlvTag getTag() {
        return tag;
    }

    public boolean isConstructed() {
        return children != null;
    }

    public List<TlvEntry> getChildren() {
        return children != null ? children : Collections.<TlvEntry>emptyList();
    }

    public byte[] getRawValue() {
        return value;
    }

    public String getValue() {
        return HexUtils.bytesToHex(value);
    }

    public String getText() { return getValue(); }
    public String getHexValue() { return getValue(); }
    public String getValueText() { return getValue(); }

    // this element or the first one with the tag inside it, depth first
    public TlvEntry findFirst(TlvTag tag) {
        if (this.tag.equals(tag)) {
            return this;
        }
        for (TlvEntry child : getChildren()) {
            TlvEntry found = child.findFirst(tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public List<TlvEntry> findAll(TlvTag tag) {
        List<TlvEntry> all = new ArrayList<>();
        if (this.tag.equals(tag)) {
            all.add(this);
        }
        for (TlvEntry child : getChildren()) {
            all.addAll(child.findAll(tag));
        }
        return all;
    }
}
