package kr.co.torrorex.ipcamViewer.utils;

/**
 * A single no-argument callback, fired when a notification is tapped.
 */
public interface  NotifyTapped {
   public void onTappedNotify ();
}
