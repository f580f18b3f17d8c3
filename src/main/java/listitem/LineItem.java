/*
 * A plain separator line in a list; shown by LineViewHolder (view type 10).
 */
package listitem;

public class LineItem extends ListItem {

    public LineItem(int id, int parentIndex, int backgroundColor, int type) {
        super(id, parentIndex, backgroundColor, type);
    }

    @Override
    public int getViewType() {
        return 10;
    }
}
