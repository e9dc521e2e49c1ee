/*
 * Dialog that edits the numeric AK number of the model's current AK object. reloadData shows the
 * current number as text. On Apply, saveData parses the field and writes it back only when it
 * falls within 0..65534. Otherwise it logs and toasts an error and leaves the number unchanged.
 * The model is signaled to stop in onCreate and onDestroy.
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

public class ModifyAkNumberFragment extends DialogFragment {
    private EditText m_number;

    public ModifyAkNumberFragment() {}

    private ApplicationModel m_Model;
    private IActivityCallback mActivityCallback = IActivityCallback.ActivityCallbackStub;

    public static ModifyAkNumberFragment newInstance() {
        return new ModifyAkNumberFragment();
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
        Log.d("ModifyAkNumberFragment", "Created");

        m_Model = CreatorApplication.getModel();
        if (m_Model != null) m_Model.OnStopSignal();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The field must be found before reloadData runs, because reloadData writes the current
        // number into it.
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_ak_number, null);
        m_number = (EditText) v.findViewById(R.id.ak_number);

        reloadData();
        reloadViews();

        AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.modify_ak_number_title);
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
        Log.d("ModifyAkNumberFragment", "Destroyed");
        if (m_Model != null) m_Model.OnStopSignal();
        super.onDestroy();
    }

    private void reloadViews() {
        // nop
    }

    /**
     * With no model, no object or no field, the dialog dismisses itself instead of showing.
     */
    private void reloadData() {
        AK_Object ak_object = (m_Model != null) ? m_Model.get_AK_Object() : null;
        if ((ak_object != null) && (m_number != null)) {
            m_number.setText(ak_object.get_AK_Number().toString());
        } else {
            dismiss();
        }
    }

    private void saveData() {
        AK_Object ak_object = (m_Model != null) ? m_Model.get_AK_Object() : null;
        if ((ak_object != null) && (m_number != null)) {
            String number_str = m_number.getText().toString();
            // An empty field keeps number at 0, so clearing the text and pressing Apply stores 0.
            int number = 0;
            if ((number_str != null) && (0 != number_str.length())) {
                try {
                    // Accepted values are 0..65534; the object keeps the number as an unsigned short.
                    number = Integer.valueOf(number_str);
                } catch (NumberFormatException e) {
                    // not a valid int: report it as out of range
                    number = -1;
                }
            }
            // Examples: "65534" passes and is cast to short as -2. "65535" and "-5" are rejected.
            // "99999999999" and "abc" fail to parse and are rejected too.
            if ((0 <= number) && (number <= 65534)) {
                ak_object.set_AK_Number((short) number);
            } else {
                String err = "Число должно быть >= 0 и не превышать 65534!";
                Log.i("ModifyAkNumberFragment", err);
                // The dialog still closes after the toast, since AlertDialog buttons dismiss it,
                // so the user must reopen it to retry.
                Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
            }
        }
    }
}
