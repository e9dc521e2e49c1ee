/*
 * Dialog for adding, editing or deleting a parts group of the model's AK_Object; a group is a name
 * plus a bit mask with one bit per part. onCreateDialog resolves the element index, inflates the
 * layout, and calls reloadData, which fills the name and mask from the group or from defaults and
 * builds one table item per part. reloadViews then paints each item by its bit. Taps toggle bits
 * in m_part_index_mask, and OK runs saveData, which writes the name and mask back into the
 * AK_Object. The model receives OnStopSignal both when the fragment is created and when it is
 * destroyed.
 */
package ru.ixvivik.sms_terminal;

import static android.graphics.Color.argb;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ru.ixvivik.custom_views.DynamicTable;
import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class ModifyPartsGroupFragment extends DialogFragment{

    private ApplicationModel m_Model;

    private int m_elem_idx;
    private EditText m_name;
    private DynamicTable m_dyn_tbl;

    /**
     * Bit i set means part i, labelled i+1 in the table, belongs to the group; a long gives room
     * for 64 parts.
     */
    private long m_part_index_mask;
    /**
     * Part count taken from the object in reloadData; it bounds the loop in reloadViews, so
     * reloadData has to run first.
     */
    private int m_parts_cnt;

    /**
     * Pass -1 to add a new group (the "add" title) or the index of an existing group to edit it.
     */
    public static ModifyPartsGroupFragment newInstance(int id) {
        Bundle args = new Bundle();
        args.putInt("ElementIndex", id);
        ModifyPartsGroupFragment frag = new ModifyPartsGroupFragment();
        frag.setArguments(args);
        return frag;
    }

    public ModifyPartsGroupFragment() {
    }

    //=============================================================================
    private IActivityCallback mActivityCallback = IActivityCallback.ActivityCallbackStub;

    /**
     * Throws when the host does not implement IActivityCallback, so every activity showing this
     * dialog must implement it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        // reloadData reloads the mask from the model.
        setRetainInstance(true);

        m_Model = CreatorApplication.getModel();
        if (m_Model != null) {
            m_Model.OnStopSignal();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // -2 means the model, its AK_Object or the arguments are missing; -1 means add; any other
        // value is a group index.
        m_elem_idx = loadElementIndex();
        // dismiss() does not leave this method, so the dialog is still built and returned below.
        if (m_elem_idx == -2) {
            dismiss();
        }

        View v = getActivity().getLayoutInflater().inflate(R.layout.edit_parts_group_dialog, null);
        m_name = (EditText) v.findViewById(R.id.edit_parts_group_name);
        m_dyn_tbl = (DynamicTable) v.findViewById(R.id.edit_parts_group_parts_dyn_list);
        if (m_dyn_tbl != null) {
            m_dyn_tbl.setOnClickItemListener(m_dyn_tbl_ckicks_lstn);
        }

        // reloadData sets m_parts_cnt and fills the table; reloadViews then repaints those items
        // from the mask.
        reloadData();
        reloadViews();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Only -1 picks the "add" title; any other index shows the "edit" title.
        builder.setTitle(m_elem_idx == -1 ? R.string.dlg_modify_parts_group_add : R.string.dlg_modify_parts_group_edit);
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
    private DynamicTable.OnClickItemListener m_dyn_tbl_ckicks_lstn = new DynamicTable.OnClickItemListener() {

        @Override
        public void onClickItem(int index) {
            // Example: tapping item index 2 (label "3") flips bit value 4, so mask 1 becomes 5; a
            // second tap turns it back to 1.
            long mask  = 1L << index;
            m_part_index_mask ^= mask;
            // Repaints every item so the tapped one switches between the selected and transparent
            // look.
            reloadViews();
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void reloadViews() {

        // Selected parts get the "selected" drawable and opaque black text; all other parts get
        // the transparent drawable and opaque white text.
        for (int i = 0; i < m_parts_cnt; ++i) {
            int bit_set = ( (m_part_index_mask & (1L << i)) != 0 ) ? 1 : 0;
            int image_id = bit_set != 0 ? R.drawable.selected : R.drawable.transparent;
            int text_color = bit_set != 0 ? argb(255, 0, 0, 0) : argb(255, 255, 255, 255);
            // On API 22 and later the getDrawable overload with a null theme is used; older
            // devices use the single-argument form.
            m_dyn_tbl.setAppearance(i,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ?
                            getResources().getDrawable(image_id, null) :
                            getResources().getDrawable(image_id),
                    text_color);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void reloadData() {
        AK_Object ak_object = null;
        if (m_Model != null) {
            ak_object = m_Model.get_AK_Object();
        }

        if (ak_object != null) {
            // Edit only when the index is within the current group count; -1 or any out-of-range
            // index takes the add branch.
            if (m_elem_idx >= 0 && m_elem_idx < ak_object.get_PartsGroupCount()) {
                // Edit
                AK_Object.IAkPartsGroup pg = ak_object.get_PartsGroup(m_elem_idx);
                if (pg != null) {
                    m_name.setText(pg.get_Name());
                    m_part_index_mask = pg.get_PartsIndexMask();
                } else {
                    String err = "Поврежден массив PartsGroup's (индекс: " + String.valueOf(m_elem_idx) + ")";
                    Log.e("ModifyPartsGroupFragment", err);
                    Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
                    // Returning here skips setting m_parts_cnt and filling the table, so no parts
                    // are listed.
                    return;
                }
            } else {
                // Add
                int num = ak_object.get_PartsGroupCount() + 1;
                String name = getResources().getString(R.string.def_name_for_new_group) + " " + String.valueOf(num);
                m_name.setText(name);
                // The new group starts with the part of its own number, or with none when the
                // object has no such part.
                m_part_index_mask = (num <= ak_object.get_PartsCount()) ? 1L << (num - 1) : 0L;
            }

            // The part count is read after the mask is set, and the table is rebuilt with exactly
            // that many items.
            m_parts_cnt = ak_object.get_PartsCount();
            // Cleared first so the table does not keep items from an earlier build when the dialog
            // is rebuilt.
            m_dyn_tbl.removeAllViews();

            for (int i = 0; i < m_parts_cnt; ++i) {
                int bit_set = ((m_part_index_mask & (1L << i)) != 0) ? 1 : 0;
                int image_id = bit_set != 0 ? R.drawable.selected : R.drawable.transparent;
                int text_color = bit_set != 0 ? argb(255, 0, 0, 0) : argb(255, 255, 255, 255);
                m_dyn_tbl.addItem(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ?
                                getResources().getDrawable(image_id, null) :
                                getResources().getDrawable(image_id),
                        String.valueOf(i + 1),
                        text_color);
            }
        } else {
            dismiss();
        }
    }

    /**
     * Checks run in order. An empty mask is rejected first, even when the name is empty, so
     * deleting a group needs at least one selected part. An empty name deletes the edited group,
     * or does nothing in add mode. Any other input edits or adds.
     */
    private void saveData() {
        AK_Object ak_object = null;
        if (m_Model != null) {
            ak_object = m_Model.get_AK_Object();
        }

        if (ak_object != null) {
            String name = m_name.getText().toString();
            // A group with no parts is never stored; the user gets a toast and the dialog closes
            // without changes.
            if (m_part_index_mask == 0L) {
                String err = "Должен быть быть отмечен хотябы 1 раздел!";
                Log.i("ModifyPartsGroupFragment", err);
                Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
            } else if (name == null || name.length() == 0) {
                if (m_elem_idx >= 0 && m_elem_idx < ak_object.get_PartsGroupCount()) {
                    // Delete
                    ak_object.rem_PartsGroup(m_elem_idx);
                }
            } else {
                AK_Object.IAkPartsGroup pg;
                // The range check is made against the current count, so an index that is no longer
                // valid falls through to adding a new group.
                if (m_elem_idx >= 0 && m_elem_idx < ak_object.get_PartsGroupCount()) {
                    // Edit
                    pg = ak_object.get_PartsGroup(m_elem_idx);
                } else {
                    // Add
                    pg = ak_object.add_PartsGroup(name);
                }

                // The name and mask are written in both branches, so a newly added group gets the
                // name again and also its mask.
                if (pg != null) {
                    pg.set_Name(name);
                    pg.set_PartsIndexMask(m_part_index_mask);
                } else {
                    String err = "Невозможно сохранить PartsGroup's (индекс: " + String.valueOf(m_elem_idx) + ")";
                    Log.e("ModifyPartsGroupFragment", err);
                    Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
