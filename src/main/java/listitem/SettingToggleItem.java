/*
 * A setting row with an on/off switch (the switch type, S2M or SIPA); SettingToggleHolder saves the
 * change and then calls the listener, if one is set.
 */
package listitem;

public class SettingToggleItem extends ListItem {

    public interface ToggleListener {
        void onToggle();
    }

    public ToggleListener listener;

    public SettingToggleItem(int id, int parentIndex, int backgroundColor, int type, ToggleListener listener) {
        super(id, parentIndex, backgroundColor, type);
        this.listener = listener;
    }
}
