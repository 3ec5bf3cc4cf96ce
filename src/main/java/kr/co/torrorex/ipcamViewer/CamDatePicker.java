package kr.co.torrorex.ipcamViewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

/**
 * The date picker of the NAS file list's date range panel (files_on_nas_layout). RecordedFileActivity
 * sets it with updateDate and reads getYear, getMonth (0-based) and getDayOfMonth, as on any
 * DatePicker.
 */
public class CamDatePicker extends DatePicker {

	public CamDatePicker(Context context) {
		super(context);
	}

	public CamDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CamDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
