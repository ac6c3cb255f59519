package com.melsazo.smarttool.adapter.hompage;

/**
 * One tile of the home screen: its title, its icon and what a tap on it does.
 */
public class HomepageItem {

    /**
     * Receives a position rather than the item, so one handler can serve several tiles.
     */
    public interface OnItemClick {
        void onClick(int position);
    }

    private final String title;
    private final int icon;
    private final OnItemClick onItemClick;

    public HomepageItem(String title, int icon, OnItemClick onItemClick) {
        this.title = title;
        this.icon = icon;
        this.onItemClick = onItemClick;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public OnItemClick getOnItemClick() {
        return onItemClick;
    }
}
