/*
 * Pairs a title with a boxed selection flag; both fields are public and writable.
 */
package com.calrivan.item;

public class SelectableItem {

    public String title;
    public Boolean selected;

    public SelectableItem(Boolean selected, String title) {
        super();
        this.title = title;
        this.selected = selected;
    }
}
