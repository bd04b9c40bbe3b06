/*
 * Shows an AlertDialog holding one EditText. The positive button passes the fragment's tag and the
 * typed text to the host activity, if it implements EditTextDialogListener, so one activity can
 * tell several dialogs apart by the tag given when showing them.
 */
package com.rentalio.umasou.app.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

/**
 * Dialog with one text field. On "确定" the host activity (an EditTextDialogListener) gets the
 * text together with the tag the dialog was shown with.
 */
public class EditTextDialog extends DialogFragment {

    public interface EditTextDialogListener {
        void onDialogPositiveClick(String id, String content);
    }

    private EditTextDialogListener mListener;

    public EditTextDialog() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener leaves mListener null, and the positive
        // button then only closes the dialog.
        if (activity instanceof EditTextDialogListener) {
            mListener = (EditTextDialogListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(getActivity());
        editText.setHint("请输入内容");
        return new AlertDialog.Builder(getActivity())
                .setView(editText)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            // getTag returns the tag passed when the fragment was shown. The text
                            // may be empty.
                            mListener.onDialogPositiveClick(getTag(), editText.getText().toString());
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }
}
