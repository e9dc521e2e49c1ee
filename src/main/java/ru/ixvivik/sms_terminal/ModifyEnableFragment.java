/*
 * Shows a three-button dialog for choosing between enable and disable. The choice goes back to the
 * fragment set as this dialog's target, as a boolean extra in an Intent passed to that fragment's
 * onActivityResult with the target request code. Cancel sends nothing back.
 */
package ru.ixvivik.sms_terminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class ModifyEnableFragment extends DialogFragment {

    private boolean m_enable;

    /**
     * The flag is stored in the arguments bundle under "arg_enable", so the framework hands it
     * back when it re-creates the fragment.
     */
    public static ModifyEnableFragment newInstance(boolean for_cur_ak) {
        Bundle args = new Bundle();
        args.putBoolean("arg_enable", for_cur_ak);
        ModifyEnableFragment frag = new ModifyEnableFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        m_enable = getArguments().getBoolean("arg_enable");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.menu_edit_enable_diloag_title);
        builder.setPositiveButton(R.string.menu_edit_enable, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Enable and Disable both report RESULT_OK; only the boolean extra tells the
                // target which button was pressed.
                setResult(Activity.RESULT_OK, true);
            }
        });
        builder.setNeutralButton(R.string.menu_edit_disable, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(Activity.RESULT_OK, false);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing...
            }
        });

        return builder.create();
    }

    /**
     * Does nothing when no target fragment was set, so the caller must call setTargetFragment
     * before showing the dialog. The target has to read the same "net_enable" extra key.
     */
    private void setResult(int resultCode, boolean value) {
        Fragment parent_frag = getTargetFragment();
        if (parent_frag != null) {
            Intent intent = new Intent();
            intent.putExtra("ru.ixvivik.sms_terminal.net_enable", value);
            parent_frag.onActivityResult(getTargetRequestCode(), resultCode, intent);
        }
    }
}
