package com.ixtalio.utils;

import android.app.FragmentManager;
import android.content.res.Resources;

import com.ixtalio.dayo.R;

/**
 * Each call adds a new fragment, so calling again while one is shown stacks a second dialog under
 * the same tag.
 */
public class Dialogs {

    public static void showNetworkErrorDialog(FragmentManager fm, Resources res, DODialogFragment.DialogListener listener) {


        DODialogFragment dialog = new DODialogFragment();
        dialog.setTitle(res.getString(R.string.no_network_error_title));
        dialog.setMessage(res.getString(R.string.no_network_error_message));
        dialog.setDialogListener(listener);
        // show() commits a fragment transaction, so it throws IllegalStateException once the
        // activity has saved its state.
        dialog.show(fm, "networkErrorDialog");
    }

    /**
     * Zeigt einen neuen Dialog mit Titel und Meldung an
     * @param title Text welcher im Dialog-Titel angezeigt werden soll.
     * @param message Text welcher als Meldung im Dialog angezeigt werden soll.
     * @param listener Listener welcher gefeuert wird, wenn Benutzer den Button-"OK" gedrückt hat.
     */
    public static void showDialogWithOkButton(FragmentManager fm, String title, String message, DODialogFragment.DialogListener listener) {
        DODialogFragment dialog = new DODialogFragment();
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setDialogListener(listener);
        dialog.show(fm, "DialogWithOkButton");
    }

}
