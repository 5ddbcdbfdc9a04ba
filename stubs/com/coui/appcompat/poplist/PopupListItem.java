/* Stand-in for the maker's COUI widget library: one entry of a popup list. */
package com.coui.appcompat.poplist;

public class PopupListItem {
    private final String title;
    private boolean enable;

    public PopupListItem(String title, boolean enable) {
        this.title = title;
        this.enable = enable;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
