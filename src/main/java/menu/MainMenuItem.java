/*
 * One tile of a card menu grid (main menu, Kahroba menu): its title, icon and the type code
 * (27000 purchase, 27001 balance, ...) that the screen acts on when the tile is tapped.
 */
package menu;

public class MainMenuItem {

    private String title;
    private int icon;
    private int type;

    public MainMenuItem(String title, int icon, int type) {
        this.title = title;
        this.icon = icon;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getType() {
        return type;
    }
}
