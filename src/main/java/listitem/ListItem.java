/*
 * Base row model for the RecyclerView lists: an id, the row's index, a background colour (-1 keeps
 * the layout's own) and a type code. Setting screens switch on getType (the code passed in);
 * result lists ask getViewType, which each row class answers with its own holder number.
 */
package listitem;

public class ListItem {

    protected int id;
    protected int parentIndex;
    protected int backgroundColor = -1;
    protected int type;

    public ListItem(int id, int parentIndex) {
        this.id = id;
        this.parentIndex = parentIndex;
    }

    protected ListItem(int id, int parentIndex, int backgroundColor, int type) {
        this(id, parentIndex);
        this.backgroundColor = backgroundColor;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getViewType() {
        return type;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }
}
