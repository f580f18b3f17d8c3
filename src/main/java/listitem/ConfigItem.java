/*
 * A numbered set-up step in the support settings: a menu row whose step number is its id, which
 * SettingCountImageHolder shows and checks.
 */
package listitem;

public class ConfigItem extends MenuItem {

    public ConfigItem(int id, int parentIndex, String title, int iconRes, int backgroundColor, int type) {
        super(id, parentIndex, title, iconRes, backgroundColor, type);
    }

    public int getCount() {
        return id;
    }
}
