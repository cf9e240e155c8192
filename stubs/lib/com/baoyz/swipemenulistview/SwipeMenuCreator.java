// Stand-in for com.baoyz.swipemenulistview.SwipeMenuCreator (SwipeMenuListView, which no registry here serves):
// fills the swipe menu of a SwipeMenuListView row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
