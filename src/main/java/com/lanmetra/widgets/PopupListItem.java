package com.lanmetra.widgets;

/** One entry of a PopupList: an id, a text and an icon resource (0 for none), and whether it shows as active. */
public class PopupListItem {
    private final int id;
    private int textResId;
    private int iconResId;
    private boolean active;

    public PopupListItem(int id, int textResId, int iconResId) {
        this.id = id;
        this.textResId = textResId;
        this.iconResId = iconResId;
    }

    public int getId() {
        return id;
    }

    public int getTextResId() {
        return textResId;
    }

    public void setTextResId(int textResId) {
        this.textResId = textResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
