package kr.co.torrorex.ipcamViewer.utils;

/**
 * Reports a selection as a group index plus an option index within that group.
 */
public interface OnOptionSelected {
    void selectedOptionIndex(int group_index, int option_index);
}
