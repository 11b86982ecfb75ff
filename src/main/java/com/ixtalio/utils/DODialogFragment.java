package com.ixtalio.utils;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixtalio.dayo.R;

/**
 * Single-button alert. Title, message and listener are plain fields, not arguments, so set them
 * before show(). A fragment the system recreates starts with all three null.
 */
public class DODialogFragment extends DialogFragment {

    private String mTitle;
    private String mMessage;
    protected DialogListener dialogListener;

    /**
     * @param title Text welcher im Dialog-Titel angezeigt werden soll.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @param message Text welcher als Meldung im Dialog angezeigt werden soll.
     */
    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * Mit Hilfe des DialogListener wird nach dem schliessen des Dialoges ein gefeuert
     * @param listener Listener welcher gefeuert wird, wenn Benutzer den Button-"OK" gedrückt hat.
     */
    public void setDialogListener(DialogListener listener) {
        dialogListener = listener;
    }

    /**
     * Diese Methode erstellt den Dialog mit einem "OK" Button.
     * Wird der "OK" Button gedrueckt, so wird der Dialog automatisch geschlossen und der onPositiveButtonClicked gefeuert
     *
     * @return Created Dialog
     */
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        // User the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A null title or message leaves that part of the dialog empty.
        builder.setTitle(mTitle)
                .setMessage(mMessage)
                .setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                    // A null listener is allowed. The button still closes the dialog, because
                    // AlertDialog dismisses on a positive click.
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        if (dialogListener != null) dialogListener.onPositiveButtonClicked();
                    }
                });

        // return the Dialog object
        return builder.create();
    }


    /**
     * DialogListener: wird mit setDialogListener registriert und gefeuert, sobald der Button-"OK" gedrueckt wurde.
     */
    public interface DialogListener {
        /**
         * Wird ausgeloest, sobald der Button-"OK" gedrueckt wurde.
         * Muss vom Caller implementiert werden.
         */
        void onPositiveButtonClicked();
    }
}
