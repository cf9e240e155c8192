// Stand-in for com.baoyz.swipemenulistview.SwipeMenu (SwipeMenuListView, which no registry here serves): the menu
// items of one SwipeMenuListView row, in the order added (that order is the index given to the click listener).
package com.baoyz.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public SwipeMenu(Context context) {
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
