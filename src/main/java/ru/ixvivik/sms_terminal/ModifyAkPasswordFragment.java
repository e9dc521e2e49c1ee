/*
 * Dialog that edits the password of the model's current AK object. reloadData fills the field from
 * the object when the dialog is built. Apply runs saveData, which stores the text if it is at most
 * 8 characters long. Longer text is logged and toasted as an error and the password is left
 * unchanged. The model is signaled to stop in onCreate and onDestroy.
 */
package ru.ixvivik.sms_terminal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class ModifyAkPasswordFragment extends DialogFragment {
    private EditText m_password_edit;

    public ModifyAkPasswordFragment() {}

    private ApplicationModel m_Model;
    private IActivityCallback mActivityCallback = IActivityCallback.ActivityCallbackStub;

    public static ModifyAkPasswordFragment newInstance() {
        return new ModifyAkPasswordFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof IActivityCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mActivityCallback = (IActivityCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivityCallback = IActivityCallback.ActivityCallbackStub;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ModifyAkPasswordFragment", "Created");

        m_Model = CreatorApplication.getModel();
        if (m_Model != null) m_Model.OnStopSignal();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_ak_password, null);
        // Found before reloadData so the current password can be written into it.
        m_password_edit = (EditText) v.findViewById(R.id.ak_password);

        reloadData();
        reloadViews();

        AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.modify_ak_password_title);
        builder.setView(v);
        builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveData();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nop
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroy() {
        Log.d("ModifyAkPasswordFragment", "Destroyed");
        if (m_Model != null) m_Model.OnStopSignal();
        super.onDestroy();
    }

    private void reloadViews() {
        // nop
    }

    /**
     * Dismisses the dialog when there is no model, AK object or field to fill.
     */
    private void reloadData() {
        AK_Object ak_object = (m_Model != null) ? m_Model.get_AK_Object() : null;
        if ((ak_object != null) && (m_password_edit != null)) {
            m_password_edit.setText(ak_object.get_Password());
        } else {
            dismiss();
        }
    }

    private void saveData() {
        AK_Object ak_object = (m_Model != null) ? m_Model.get_AK_Object() : null;
        if ((ak_object != null) && (m_password_edit != null)) {

            // The text is stored as typed. Only its length is checked, so its content is not
            // limited to digits here and an empty password is accepted.
            String password = m_password_edit.getText().toString();

            // Counts characters: "12345678" is stored, while "123456789", nine characters long, is
            // rejected.
            if (password.length() > 8) {
                String err = "В пароле не должно быть более 8 цифр";
                Log.i("ModifyAkPasswordFragment", err);
                // The dialog closes after Apply either way, so a rejected password must be entered
                // again by reopening the dialog.
                Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
            } else {
                ak_object.set_Password(password);
            }
        }
    }
}
