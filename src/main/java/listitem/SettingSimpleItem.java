/*
 * A setting row that shows only a title (a log file name, a one-line entry); shown by
 * SettingSimpleHolder and SettingOneLineHolder.
 */
package listitem;

public class SettingSimpleItem extends ListItem {

    private String title;

    public SettingSimpleItem(int id, int parentIndex, String title, int backgroundColor) {
        this(id, parentIndex, title, backgroundColor, 0);
    }

    public SettingSimpleItem(int id, int parentIndex, String title, int backgroundColor, int type) {
        super(id, parentIndex, backgroundColor, type);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
