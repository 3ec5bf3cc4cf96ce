/*
 * Shows a cancelable list dialog over a half-dimmed backdrop and hands the tapped row back to one
 * listener. The caller's array supplies both the title and the rows, and the caller's index is
 * returned untouched with each tap. The constructor only stores its arguments, onCreate builds the
 * views from them, and onItemClick closes the dialog before it calls back.
 */
package kr.co.torrorex.ipcamViewer.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import kr.co.torrorex.ipcamViewer.R;

/**
 * A dimmed list dialog. items[0] is the title and the rest are the rows; tapping row k, counted
 * from 0 below the title, closes the dialog and reports selectedOptionIndex(k, index).
 */
public class OptionPopup extends Dialog implements AdapterView.OnItemClickListener {
    /**
     * Needs at least one entry, since onCreate reads mItems[0] for the title; a one-entry array
     * gives a title over an empty list.
     */
    private String[] mItems;
    private OnOptionSelected mListener;
    /**
     * Not read here except to be passed back, so one listener can tell several popups apart.
     */
    private int mIndex;

    public OptionPopup(Context context, int type, String[] items, OnOptionSelected listener, int index) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        setCancelable(true);
        mItems = items;
        mListener = listener;
        mIndex = index;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the dim flag and a 0.5 dim amount are set, so everything behind the dialog is drawn
        // half dark.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);

        setContentView(R.layout.option_popup);
        TextView title = (TextView)findViewById(R.id.option_title);
        ListView list = (ListView)findViewById(R.id.option_list);

        title.setText(mItems[0]);
        // Dropping entry 0 shifts the rows by one: for items {"Title","A","B"}, tapping B gives
        // position 1, which is items[2].
        list.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.option_popup_item,
                Arrays.copyOfRange(mItems, 1, mItems.length)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is already dismissed by the time the listener runs.
        dismiss();
        mListener.selectedOptionIndex(position, mIndex);
    }
}
