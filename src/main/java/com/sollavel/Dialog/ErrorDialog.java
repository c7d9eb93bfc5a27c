/*
 * DialogFragment that shows the string resource passed to newInstance with a single OK button and
 * reports every close to an optional listener from onDismiss, so OK, back and tapping outside all
 * reach it.
 */
package com.sollavel.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.lanratra.ibraceletplus.rtco.R;

/**
 * Message dialog with an OK button; the listener hears when it closes.
 */
public class ErrorDialog extends DialogFragment {
    public static final String TAG = ErrorDialog.class.getSimpleName();
    private static final String ARG_STR_RES = "strRes";

    private onClickListener listener;

    public interface onClickListener {
        void onDismiss();
    }

    public static ErrorDialog newInstance(onClickListener listener, int strRes) {
        ErrorDialog dialog = new ErrorDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_STR_RES, strRes);
        dialog.setArguments(args);
        // The listener lives in a field rather than in the arguments Bundle, so a fragment the
        // system recreates from its no-argument constructor has a null listener and notifies
        // nobody.
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no click handler; AlertDialog dismisses itself on a button press, and
        // that dismissal reaches onDismiss below.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getInt(ARG_STR_RES))
                .setPositiveButton(R.string.action_ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
