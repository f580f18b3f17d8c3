/*
 * One line of text in a result list; shown by SingleLineViewHolder (view type 1).
 */
package listitem;

public class SingleLineItem extends ListItem {

    private String text;

    public SingleLineItem(int id, int parentIndex, String text, int backgroundColor, int type) {
        super(id, parentIndex, backgroundColor, type);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int getViewType() {
        return 1;
    }
}
