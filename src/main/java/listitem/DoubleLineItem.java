/*
 * A label and a value on one result row; shown by DoubleLineViewHolder (view type 2).
 */
package listitem;

public class DoubleLineItem extends ListItem {

    private String firstLine;
    private String secondLine;

    public DoubleLineItem(int id, int parentIndex, String firstLine, String secondLine, int backgroundColor, int type) {
        super(id, parentIndex, backgroundColor, type);
        this.firstLine = firstLine;
        this.secondLine = secondLine;
    }

    public String getFirstLine() {
        return firstLine;
    }

    public String getSecondLine() {
        return secondLine;
    }

    @Override
    public int getViewType() {
        return 2;
    }
}
