/*
 * Dialog for adding, editing or deleting a ReleControl entry of the model's AK_Object; an entry
 * has a name and a number. onCreateDialog resolves the element index and calls reloadData, which
 * fills both fields from the entry or from defaults based on the entry count. OK runs saveData,
 * which parses the number, rejects values below 1, and then deletes, edits or adds depending on
 * the name and index. The model receives OnStopSignal both when the fragment is created and when
 * it is destroyed.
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

public class ModifyReleControlFragment extends DialogFragment {

    private ApplicationModel m_Model;

    private int m_elem_idx;
    private EditText m_name;
    private EditText m_rele_number_edit;

    /**
     * Pass -1 to add a new entry (the "add" title) or the index of an existing entry to edit it.
     */
    public static ModifyReleControlFragment newInstance(int id) {
        Bundle args = new Bundle();
        args.putInt("ElementIndex", id);
        ModifyReleControlFragment frag = new ModifyReleControlFragment();
        frag.setArguments(args);
        return frag;
    }

    public ModifyReleControlFragment() {
    }

    //=============================================================================
    private IActivityCallback mActivityCallback = IActivityCallback.ActivityCallbackStub;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws when the host does not implement IActivityCallback, so every activity showing
        // this dialog must implement it.
        if (!(context instanceof IActivityCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mActivityCallback = (IActivityCallback)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resetting to the stub makes later calls through mActivityCallback go to the stub instead
        // of the detached activity.
        mActivityCallback = IActivityCallback.ActivityCallbackStub;
    }

    //=============================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ModifyPartsGroupFragment", "Created");
        // The fragment object survives configuration changes, but onCreateDialog runs again and
        // reloadData refills both fields from the model.
        setRetainInstance(true);

        m_Model = CreatorApplication.getModel();
        if (m_Model != null) {
            m_Model.OnStopSignal();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // -2 means the model, its AK_Object or the arguments are missing; -1 means add; any other
        // value is an entry index.
        m_elem_idx = loadElementIndex();
        // dismiss() does not leave this method, so the dialog is still built and returned below.
        if (m_elem_idx == -2) {
            dismiss();
        }

        View v = getActivity().getLayoutInflater().inflate(R.layout.edit_rele_control_dialog, null);
        m_name = (EditText) v.findViewById(R.id.edit_rele_control_name);
        m_rele_number_edit = (EditText)v.findViewById(R.id.edit_rele_control_number);

        reloadData();
        reloadViews();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only -1 picks the "add" title; any other index shows the "edit" title.
        builder.setTitle(m_elem_idx == -1 ? R.string.dlg_modify_rele_control_add : R.string.dlg_modify_rele_control_edit);
        builder.setView(v);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveData();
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

    @Override
    public void onDestroy() {
        Log.d("ModifyPartsGroupFragment", "Destroyed");
        if (m_Model != null) {
            m_Model.OnStopSignal();
        }

        super.onDestroy();
    }

    //=============================================================================
    private int loadElementIndex() {
        AK_Object ak_object = null;
        if (m_Model != null) {
            ak_object = m_Model.get_AK_Object();
        }

        if (ak_object != null) {
            Bundle args = getArguments();
            if (args != null) {
                return args.getInt("ElementIndex", -1);
            }
        }

        return -2;
    }

    //=============================================================================
    private void reloadViews() {

    }

    private void reloadData() {
        AK_Object ak_object = null;
        if (m_Model != null) {
            ak_object = m_Model.get_AK_Object();
        }

        if (ak_object != null) {
            // Edit only when the index is within the current entry count; -1 or any out-of-range
            // index fills in add defaults.
            if (m_elem_idx >= 0 && m_elem_idx < ak_object.get_ReleControlCount()) {
                // Edit
                AK_Object.IAkReleControl rc = ak_object.get_ReleControl(m_elem_idx);
                if (rc != null) {
                    m_name.setText(rc.get_Name());
                    // The stored number is shown as it is, so OK leaves it unchanged.
                    m_rele_number_edit.setText(String.valueOf(rc.get_ReleNumber()));
                } else {
                    String err = "Поврежден массив ReleControl's (индекс: " + String.valueOf(m_elem_idx) + ")";
                    Log.e("ModifyPartsGroupFragment", err);
                    Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
                    // Returning here leaves both fields as the layout set them.
                    return;
                }
            } else {
                // Add
                int num = ak_object.get_ReleControlCount() + 1;
                String name = "Реле " + String.valueOf(num);
                m_name.setText(name);
                m_rele_number_edit.setText(String.valueOf(num));
            }

        } else {
            dismiss();
        }
    }

    /**
     * The number is checked first, so an empty or invalid number blocks even a delete. After that,
     * an empty name deletes the edited entry (or does nothing in add mode), and any other name
     * edits or adds.
     */
    private void saveData() {
        AK_Object ak_object = null;
        if (m_Model != null) {
            ak_object = m_Model.get_AK_Object();
        }

        if (ak_object != null) {
            String name = m_name.getText().toString();
            String number_str = m_rele_number_edit.getText().toString();

            // Stays 0 when the field is empty or the text does not parse, so both cases end in the
            // toast below.
            int number = 0;
            if (number_str != null && number_str.length() != 0) {
                try {
                    number = Integer.valueOf(number_str);
                } catch (NumberFormatException e) {
                    // too large for an int: rejected below like 0
                }
            }

            // Example: "0" or "-3" is rejected here, while "2" passes and is stored as 2.
            if (number <= 0) {
                String err = "Номер должен быть >= 1 !";
                Log.i("ModifyPartsGroupFragment", err);
                Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
            } else if (name == null || name.length() == 0) {
                if (m_elem_idx >= 0 && m_elem_idx < ak_object.get_ReleControlCount()) {
                    // Delete
                    ak_object.rem_ReleControl(m_elem_idx);
                }
            } else {
                AK_Object.IAkReleControl rc;
                // The range check is made against the current count, so an index that is no longer
                // valid adds a new entry instead.
                if (m_elem_idx >= 0 && m_elem_idx < ak_object.get_ReleControlCount()) {
                    // Edit
                    rc = ak_object.get_ReleControl(m_elem_idx);
                } else {
                    // Add
                    rc = ak_object.add_ReleControl(name);
                }

                // Name and number are written in both branches, so a newly added entry gets the
                // name again and also its number.
                if (rc != null) {
                    rc.set_Name(name);
                    rc.set_ReleNumber(number);
                } else {
                    String err = "Невозможно сохранить ReleControl's (индекс: " + String.valueOf(m_elem_idx) + ")";
                    Log.e("ModifyPartsGroupFragment", err);
                    Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
