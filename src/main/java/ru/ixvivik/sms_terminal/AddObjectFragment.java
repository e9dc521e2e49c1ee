/*
 * Dialog that proposes a default name for a new object and, on confirmation, passes the typed name
 * to the shared ApplicationModel. onCreate fetches the model and calls its OnStopSignal.
 * onCreateDialog inflates the form and prefills the name through reloadData, and the positive
 * button routes to saveData. onDestroy calls OnStopSignal again. The host activity must implement
 * IActivityCallback, which onAttach enforces.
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

import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class AddObjectFragment extends DialogFragment {
    /**
     * Starts as the stub and goes back to it in onDetach, so the field is never null, even while
     * no activity is attached.
     */
    private IActivityCallback   mActivityCallback   = IActivityCallback.ActivityCallbackStub;

    private ApplicationModel m_Model;

    private EditText	m_name;

    public static AddObjectFragment newInstance() {
        // Create new fragment
        AddObjectFragment   f = new AddObjectFragment();
        return f;
    }

    @Override
    public void onAttach(Context context) {
        // Always call the superclass so it can save a reference to the activity.
        super.onAttach(context);
        // Fails at attach time if the host does not implement the callback interface, rather than
        // failing later on a cast.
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
        Log.d("AddObjectFragment", "Created");

        this.m_Model = CreatorApplication.getModel();
        if (this.m_Model != null) {
            this.m_Model.OnStopSignal();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_add_object, null);
        // Kept in a field so that reloadData and the positive-button handler both read the same
        // view.
        this.m_name = (EditText)v.findViewById(R.id.add_object_edit_name);

        reloadData();
        reloadViews();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_object_title);
        builder.setView(v);
        builder.setPositiveButton(R.string.add_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveData();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroy() {
        Log.d("AddObjectFragment", "Destroyed");

        if (this.m_Model != null) {
            this.m_Model.OnStopSignal();
        }

        super.onDestroy();
    }

    private void reloadViews() {
    }

    private void reloadData() {
        // Prefills the default-name string, a space and the current object count plus one; with
        // two objects already present, the field shows the default name followed by " 3".
        if ((this.m_Model != null) && (this.m_name != null)) {
            this.m_name.setText(
                     getResources().getString(R.string.add_object_default_name)+
                     " "+
                     String.valueOf(this.m_Model.get_AK_Object_Count() + 1)
            );
        } else {
            // Without a model or the name field there is nothing to fill in or save, so the dialog
            // is closed.
            this.dismiss();
        }
    }

    private void saveData() {
        if ((this.m_Model != null) && (this.m_name != null)) {
            String  name_str = this.m_name.getText().toString();

            // The text is passed exactly as typed; no trimming or emptiness check happens here.
            this.m_Model.add_AK_Object(name_str);
        }
    }
}
