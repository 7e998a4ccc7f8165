/*
 * Holds a start hook and the position of a clicked list item.
 */
package com.calrivan.interfaces;

public interface ItemClickListener {
    void onStart();

    void onItemClick(int position);
}
