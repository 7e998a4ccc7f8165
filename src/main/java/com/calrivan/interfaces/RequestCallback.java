/*
 * Holds a start hook and an onResult that passes success, status and message as strings.
 */
package com.calrivan.interfaces;

public interface RequestCallback {
    void onStart();

    void onResult(String success, String status, String msg);
}
