package kr.co.torrorex.ipcamViewer.utils;

/**
 * Reports the selected option and the index the popup was opened with.
 */
public interface OnOptionSelected {
    void selectedOptionIndex(int option_index, int list_index);
}
