/*
 * Dialog that lets the user edit the name of the model's current AK object. onCreateDialog
 * inflates the edit field and fills it from the object via reloadData. It wires Apply to saveData
 * and leaves Cancel doing nothing. The model is signaled to stop in onCreate and again in
 * onDestroy.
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

import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class ModifyAkNameFragment extends DialogFragment {
    private EditText m_name;

    public ModifyAkNameFragment() {}

    private ApplicationModel m_Model;
    private IActivityCallback mActivityCallback = IActivityCallback.ActivityCallbackStub;

    public static ModifyAkNameFragment newInstance() {
        return new ModifyAkNameFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement IActivityCallback; otherwise attaching throws
        // IllegalStateException.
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
        Log.d("ModifyPhoneFragment", "Created");

        m_Model = CreatorApplication.getModel();
        if (m_Model != null) m_Model.OnStopSignal();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // m_name must be set before reloadData, which writes the current name into it.
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_ak_name, null);
        m_name = (EditText) v.findViewById(R.id.ak_name);

        reloadData();
        reloadViews();

        AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.modify_ak_name_title);
        builder.setView(v);
        // Apply runs saveData and then the dialog closes; names get no validation here.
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
        Log.d("ModifyPhoneFragment", "Destroyed");
        if (m_Model != null) m_Model.OnStopSignal();
        super.onDestroy();
    }

    private void reloadViews() {
        // nop
    }

    /**
     * With no model, no AK object or no edit field, the dialog dismisses itself instead of showing
     * an empty name.
     */
    private void reloadData() {
        AK_Object ak_object = (m_Model != null) ? m_Model.get_AK_Object() : null;
        if ((ak_object != null) && (m_name != null)) {
            m_name.setText(ak_object.get_Name());
        } else {
            dismiss();
        }
    }

    /**
     * Looks up the AK object again at click time rather than keeping one. The text is stored as
     * typed, so an empty field sets an empty name.
     */
    private void saveData() {
        AK_Object ak_object = (m_Model != null) ? m_Model.get_AK_Object() : null;
        if ((ak_object != null) && (m_name != null)) {
            ak_object.set_Name(m_name.getText().toString());
        }
    }
}
