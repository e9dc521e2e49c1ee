/*
 * Dialog that picks the format of the model's current AK object from a single-choice list built
 * from the ak_type_list string array. List position p stands for format p + 1. reloadData checks
 * the row for the stored format, and on Apply saveData writes back the checked row plus one. The
 * model is signaled to stop in onCreate and onDestroy.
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
import android.widget.ListView;

import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class ModifyAkTypeFragment extends DialogFragment {
    private ListView m_type_list;

    public ModifyAkTypeFragment() {}

    private ApplicationModel m_Model;
    private IActivityCallback mActivityCallback = IActivityCallback.ActivityCallbackStub;

    public static ModifyAkTypeFragment newInstance() {
        return new ModifyAkTypeFragment();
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
        Log.d("ModifyAkTypeFragment", "Created");

        m_Model = CreatorApplication.getModel();
        if (m_Model != null) m_Model.OnStopSignal();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_ak_type, null);

        // The list is looked up under the id message_list within this dialog's own layout. If it
        // is missing, reloadData dismisses the dialog.
        m_type_list = (ListView) v.findViewById(R.id.message_list);

        if (m_type_list != null) {
            String[] str_array = getResources().getStringArray(R.array.ak_type_list);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, str_array);
            m_type_list.setAdapter(adapter);
            // Single-choice mode is what lets setItemChecked and getCheckedItemPosition track one
            // selected row.
            m_type_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        reloadData();
        reloadViews();

        AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.modify_ak_type_title);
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
        Log.d("ModifyAkTypeFragment", "Destroyed");
        if (m_Model != null) m_Model.OnStopSignal();
        super.onDestroy();
    }

    private void reloadViews() {
        // nop
    }

    private void reloadData() {
        AK_Object ak_object = (m_Model != null) ? m_Model.get_AK_Object() : null;
        if ((ak_object != null) && (m_type_list != null)) {
            int format = ak_object.get_Format();
            // Only formats 1 and 2 are shown as checked. For example, format 2 checks row 1, while
            // 0 or 3 leaves no row checked.
            if ((1 <= format) && (format <= 2)) {
                m_type_list.setItemChecked(format - 1, true);
            }
        } else {
            dismiss();
        }
    }

    private void saveData() {
        AK_Object ak_object = (m_Model != null) ? m_Model.get_AK_Object() : null;
        if ((ak_object != null) && (m_type_list != null)) {
            int position = m_type_list.getCheckedItemPosition();
            // -1 means no row is checked, for example when the stored format was outside 1..2 and
            // the user picked nothing. In that case the format is left as it was.
            if (position != -1) {
                // Row 0 saves format 1 and row 1 saves format 2; a longer string array would yield
                // higher formats.
                ak_object.set_Format(1 + position);
            }
        }
    }
}
