// Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView (SwipeMenuListView, which no registry here serves): a
// ListView whose rows open a menu when swiped leftwards. Each row is a horizontal LinearLayout of the adapter's view
// and the views of the menu that the SwipeMenuCreator built for it; the menu views stay GONE until a swipe on that
// row (down, a move leftwards past half the menu's width, up) shows them, and a swipe rightwards hides them again.
// A tap on a menu item calls OnMenuItemClickListener.onMenuItemClick(position, menu, index); when it returns false
// the menu closes. Only one row's menu is open at a time; taps and vertical drags elsewhere work as in a ListView.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private int openPosition = INVALID_POSITION;
    private int touchPosition = INVALID_POSITION;
    private float downX, downY;
    private boolean swiping;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
        this.onMenuItemClickListener = onMenuItemClickListener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        openPosition = INVALID_POSITION;
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    /** A row: the adapter's view, then the menu item views (GONE while the menu is closed). */
    private class MenuRow extends LinearLayout {
        final SwipeMenu menu;
        int position;

        MenuRow(SwipeMenu menu) {
            super(SwipeMenuListView.this.getContext());
            this.menu = menu;
            setOrientation(HORIZONTAL);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                final int index = i;
                SwipeMenuItem item = menu.getMenuItems().get(i);
                // Each menu item shows only its icon on its background, whereas the library's item
                // view can also show a title.
                ImageView itemView = new ImageView(getContext());
                itemView.setBackground(item.getBackground());
                itemView.setImageDrawable(item.getIcon());
                itemView.setScaleType(ImageView.ScaleType.CENTER);
                itemView.setVisibility(GONE);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int clicked = position;
                        if (onMenuItemClickListener == null
                                || !onMenuItemClickListener.onMenuItemClick(clicked, MenuRow.this.menu, index)) {
                            closeMenu();
                        }
                    }
                });
                addView(itemView, new LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        void setContent(View content) {
            View old = getChildCount() > menu.getMenuItems().size() ? getChildAt(0) : null;
            if (old == content) {
                return;
            }
            if (old != null) {
                removeViewAt(0);
            }
            if (content.getParent() instanceof ViewGroup) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            ViewGroup.LayoutParams params = content.getLayoutParams();
            addView(content, 0, new LayoutParams(0,
                    params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        View content() {
            return getChildCount() > menu.getMenuItems().size() ? getChildAt(0) : null;
        }

        void showMenu(boolean shown) {
            for (int i = getChildCount() - menu.getMenuItems().size(); i < getChildCount(); i++) {
                getChildAt(i).setVisibility(shown ? VISIBLE : GONE);
            }
        }
    }

    /**
     * The menu appears or vanishes at once because its views switch between VISIBLE and GONE,
     * whereas the library slides it in and out with an animation.
     */
    private void openMenu(int position) {
        openPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof MenuRow) {
                MenuRow row = (MenuRow) getChildAt(i);
                row.showMenu(row.position == position);
            }
        }
    }

    private void closeMenu() {
        openMenu(INVALID_POSITION);
    }

    private boolean isHorizontalSwipe(MotionEvent event) {
        float dx = Math.abs(event.getX() - downX);
        return dx > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                && dx > Math.abs(event.getY() - downY);
    }

    private void startTouch(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        swiping = false;
        touchPosition = pointToPosition((int) downX, (int) downY);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !swiping
                && touchPosition != INVALID_POSITION && isHorizontalSwipe(event)) {
            swiping = true;
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && touchPosition != INVALID_POSITION && isHorizontalSwipe(event)) {
                    swiping = true;
                    // the list stops treating this touch as a tap or a scroll
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    View child = getChildAt(touchPosition - getFirstVisiblePosition());
                    int menuWidth = 0;
                    if (child instanceof MenuRow) {
                        for (SwipeMenuItem item : ((MenuRow) child).menu.getMenuItems()) {
                            menuWidth += item.getWidth();
                        }
                    }
                    float dx = event.getX() - downX;
                    // Only a leftwards swipe can open a menu here, while the library can be set to
                    // open menus with rightwards swipes instead.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && dx < -menuWidth / 2f) {
                        openMenu(touchPosition);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP && dx > 0) {
                        closeMenu();
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /** Wraps the app's adapter: each row gets its menu, built by the creator when the row is made. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuRow row;
            if (convertView instanceof MenuRow) {
                row = (MenuRow) convertView;
            } else {
                SwipeMenu menu = new SwipeMenu(getContext());
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new MenuRow(menu);
            }
            row.setContent(adapter.getView(position, row.content(), parent));
            row.position = position;
            row.showMenu(position == openPosition);
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
