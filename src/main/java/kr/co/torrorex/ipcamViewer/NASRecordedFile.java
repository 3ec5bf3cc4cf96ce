/*
 * Plain record of one recorded file's time, size, path and display strings; the media type is
 * video unless set otherwise.
 */
package kr.co.torrorex.ipcamViewer;

public class NASRecordedFile
{
	public static final int MEDIA_TYPE_IMAGE = 0;
	public static final int MEDIA_TYPE_VIDEO = 1;

	public int	hour;
	public int	min;
	public int	sec;
	public int	nDate;
	public int	nTime;
	public long fileSize;

	public String filename;
	public String fullPath;
	public String mPlayTime;
	public String mTime, mDate;
	public int rec_duration;
	public int mMediaType = MEDIA_TYPE_VIDEO;
}
