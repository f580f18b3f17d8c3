/*
 * One line of large text in a result list; shown by SingleLargeViewHolder (view type 3).
 */
package listitem;

public class SingleLargeItem extends SingleLineItem {

    public SingleLargeItem(int id, int parentIndex, String text, int backgroundColor, int type) {
        super(id, parentIndex, text, backgroundColor, type);
    }

    @Override
    public int getViewType() {
        return 3;
    }
}
