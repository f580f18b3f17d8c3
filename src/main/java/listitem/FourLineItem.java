/*
 * Two label/value pairs on one report row (count and sum); shown by FourLineViewHolder (view
 * type 4).
 */
package listitem;

/**
 * Keeps the four strings fixed at construction and hands them back in order through its getters,
 * while the id, index, colour and passed type stay in ListItem.
 */
public class FourLineItem extends ListItem {

    private String firstLine;
    private String secondLine;
    private String thirdLine;
    private String fourthLine;

    public FourLineItem(int id, int parentIndex, String firstLine, String secondLine, String thirdLine,
                        String fourthLine, int backgroundColor, int type) {
        super(id, parentIndex, backgroundColor, type);
        this.firstLine = firstLine;
        this.secondLine = secondLine;
        this.thirdLine = thirdLine;
        this.fourthLine = fourthLine;
    }

    public String getFirstLine() {
        return firstLine;
    }

    public String getSecondLine() {
        return secondLine;
    }

    public String getThirdLine() {
        return thirdLine;
    }

    public String getFourthLine() {
        return fourthLine;
    }

    /**
     * The type argument still reaches getType, but the choice of holder ignores it, because every
     * instance reports 4 here.
     */
    @Override
    public int getViewType() {
        return 4;
    }
}
