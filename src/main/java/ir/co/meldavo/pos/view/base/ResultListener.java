package ir.co.meldavo.pos.view.base;

import model.ListItem;

public interface ResultListener {
    void onResult(ListItem result);
}
