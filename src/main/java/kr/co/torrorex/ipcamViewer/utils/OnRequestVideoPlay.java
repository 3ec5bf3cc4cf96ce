/*
 * Declares one no-argument callback that returns nothing.
 */
package kr.co.torrorex.ipcamViewer.utils;

public interface OnRequestVideoPlay {
    void onRequestVideoPlay();
}
