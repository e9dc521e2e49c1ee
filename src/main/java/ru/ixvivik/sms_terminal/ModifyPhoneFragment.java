/*
 * Dialog for adding, editing or deleting a phone record of the model's AK_Object. onCreateDialog
 * resolves the element index from the arguments, inflates the layout and calls reloadData, which
 * shows the stored number or an empty field. OK runs saveData: an empty number deletes the record
 * being edited, and anything else edits that record or adds a new one. The model receives
 * OnStopSignal both when the fragment is created and when it is destroyed.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class ModifyPhoneFragment extends DialogFragment {

    private ApplicationModel m_Model;

    private int m_elem_idx;
    private EditText m_phone_edit;
    private Spinner mSimSlots;

    /**
     * Pass -1 to add a new number (the "add" title) or the index of an existing record to edit it.
     */
    public static ModifyPhoneFragment newInstance(int id) {
        Bundle args = new Bundle();
        args.putInt("ElementIndex", id);
        ModifyPhoneFragment frag = new ModifyPhoneFragment();
        frag.setArguments(args);
        return frag;
    }

    public ModifyPhoneFragment() {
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
        Log.d("ModifyPhoneFragment", "Created");

        m_Model = CreatorApplication.getModel();
        if (m_Model != null) {
            m_Model.OnStopSignal();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // -2 means the model, its AK_Object or the arguments are missing; -1 means add; any other
        // value is a record index.
        m_elem_idx = loadElementIndex();
        // dismiss() does not leave this method, so the view, data and dialog are still set up
        // below.
        if (m_elem_idx == -2) {
            dismiss();
        }

        View v = getActivity().getLayoutInflater().inflate(R.layout.edit_phone_dialog, null);
        m_phone_edit = (EditText) v.findViewById(R.id.edit_phone_number);
        mSimSlots = null;
        if (mSimSlots != null) {
            ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.sim_adapters_data, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSimSlots.setAdapter(adapter);
        }

        reloadData();
        reloadViews();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only -1 picks the "add" title; any other index, including -2, shows the "edit" title.
        builder.setTitle(m_elem_idx == -1 ? R.string.dlg_modify_phone_add : R.string.dlg_modify_phone_edit);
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
        Log.d("ModifyPhoneFragment", "Destroyed");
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
            // Stays false when the index is out of range or the record is null, so both cases show
            // the same blank form as adding.
            boolean ok_loaded = false;
            // Edit only when the index is within the current phone count; -1 or an out-of-range
            // index loads the blank form.
            if (m_elem_idx >= 0 && m_elem_idx < ak_object.get_PhoneCount()) {
                // Edit
                AK_Object.IPhoneRecord phone_rec = ak_object.get_Phone(m_elem_idx);
                if (phone_rec != null) {
                    if (m_phone_edit != null) {
                        m_phone_edit.setText(phone_rec.get_PhoneNumber());
                    }
                    if (mSimSlots != null) {
                        int idx = phone_rec.get_SendSIM();
                        mSimSlots.setSelection(idx);
                    }
                    ok_loaded = true;
                }
            }

            if (!ok_loaded) {
                // Add & Other
                if (m_phone_edit != null) {
                    m_phone_edit.setText("");
                }
                if (mSimSlots != null) {
                    mSimSlots.setSelection(0);
                }
            }

        } else {
            // Without an AK_Object there is nothing to edit, so the dialog is closed.
            dismiss();
        }
    }

    /**
     * A missing edit field leaves the phone null, which is treated as empty. A missing spinner
     * gives a new record SIM 0 and keeps an edited record's SIM.
     */
    private void saveData() {
        AK_Object ak_object = null;
        if (m_Model != null) {
            ak_object = m_Model.get_AK_Object();
        }

        if (ak_object != null) {
            String phone = null;
            if (m_phone_edit != null) {
                phone = m_phone_edit.getText().toString();
            }

            int sim = 0;
            if (mSimSlots != null) {
                sim = mSimSlots.getSelectedItemPosition();
            }

            // An empty number deletes the record only in edit mode; in add mode it leaves the list
            // unchanged.
            if (phone == null || phone.length() == 0) {
                if (m_elem_idx >= 0 && m_elem_idx < ak_object.get_PhoneCount()) {
                    // Delete
                    ak_object.rem_Phone(m_elem_idx);
                }
            } else {
                // The range check is made against the current count, so an index that is no longer
                // valid adds a new record instead.
                if (m_elem_idx >= 0 && m_elem_idx < ak_object.get_PhoneCount()) {
                    // Edit
                    AK_Object.IPhoneRecord phone_rec = ak_object.get_Phone(m_elem_idx);
                    // A null record at a valid index is skipped, so nothing is written and nothing
                    // is added.
                    if (phone_rec != null) {
                        phone_rec.set_PhoneNumber(phone);
                        if (mSimSlots != null) phone_rec.set_SendSIM(sim);
                    }
                } else {
                    // Add
                    ak_object.add_Phone(phone, sim);
                }
            }
        }
    }
}
