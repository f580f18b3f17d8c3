/*
 * A section heading in a setting list; its type is 20, the code the adapters map to
 * LabelViewHolder.
 */
package listitem;

public class LabelItem extends ListItem {

    private String text;

    public LabelItem(int id, int parentIndex, String text, int backgroundColor) {
        super(id, parentIndex, backgroundColor, 20);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
