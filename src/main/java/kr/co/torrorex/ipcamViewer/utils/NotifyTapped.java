package kr.co.torrorex.ipcamViewer.utils;

/**
 * A single no-argument callback, fired when the view is tapped.
 */
public interface  NotifyTapped {
   public void onTappedNotify ();
}
