/*
 * A setting or menu row with a title and an icon; the type is the code the screen acts on when
 * the row is tapped. Shown by SettingImageHolder and SettingImageToggleHolder; a row made without
 * an icon shows none.
 */
package listitem;

public class MenuItem extends SettingSimpleItem {

    private int iconRes;

    public MenuItem(int id, int parentIndex, String title, int iconRes, int backgroundColor, int type) {
        super(id, parentIndex, title, backgroundColor, type);
        this.iconRes = iconRes;
    }

    public MenuItem(int id, int parentIndex, String title, int backgroundColor, int type) {
        this(id, parentIndex, title, 0, backgroundColor, type);
    }

    public int getIconRes() {
        return iconRes;
    }
}
