/*
 * Builds an alert dialog titled about_title. Its message is the app_name string followed by the
 * installed versionName. The OK button has no listener, so a tap only closes the dialog.
 */
package ru.ixvivik.sms_terminal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

/**
 * Informational dialog with the application's name and version; its one button closes it.
 */
public class AboutFragment extends DialogFragment {

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String text = getResources().getString(R.string.app_name);
        try {
            text += " " + getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The message then stays the bare application name; the dialog is still built.
            Log.e("AboutFragment", "No package info", e);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.about_title);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, null);

        return builder.create();
    }
}
