/*
 * Shows a dialog with a single text field for the server address, loaded from the shared
 * application model, and writes the edited text back when the done button is pressed. onCreate
 * fetches the model once. onCreateDialog inflates the layout, fills the field through reloadData
 * and builds an AlertDialog; its positive button calls saveData, and cancel leaves the model
 * unchanged. OnStopSignal is called on the model both when the fragment is created and when it is
 * destroyed. The hosting activity must implement IActivityCallback or attaching throws.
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

public class ModifyServerAddrFragment extends DialogFragment  {
	
    // The activity attached to this fragment. The activity will provide a value for this
    private IActivityCallback mActivityCallback = IActivityCallback.ActivityCallbackStub;

    // Factory method.
    public static ModifyServerAddrFragment newInstance() {
        return new ModifyServerAddrFragment();
    }

    //////////////////////////////////////////////////////////////
    // Implementation of the Fragment's life cycle calls.
    //////////////////////////////////////////////////////////////
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // An activity without the callback interface is rejected as soon as the fragment attaches,
        // not later when a callback would be used.
        if (!(context instanceof IActivityCallback))
        {
           throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        
        mActivityCallback = (IActivityCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mActivityCallback = IActivityCallback.ActivityCallbackStub;
    }

    /**
     * Set in onCreate and may be null; in that case reloadData dismisses the dialog and saveData
     * does nothing.
     */
    private ApplicationModel m_Model;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        Log.d("ModifyServerAddrFragment", "Created");

        m_Model = CreatorApplication.getModel();
        if(m_Model != null) {
        	m_Model.OnStopSignal();
        }
    }

    private EditText m_Address;

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_modify_server_address, null);
		m_Address = (EditText)v.findViewById(R.id.server_addr_edit_text);
		// Runs only after m_Address is looked up, because reloadData dismisses the dialog when
		// either the model or the field is null.
		reloadData();
		reloadViews();
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.serv_addr_dialog_title);
        builder.setView(v);
        		
        builder.setPositiveButton(R.string.done_edition, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		// The text is stored exactly as typed, including an empty string, since no format
        		// check happens on this path.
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

        Log.d("ModifyServerAddrFragment", "Destroyed");

        if(m_Model != null) {
        	m_Model.OnStopSignal();
        }

        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////
    // Implementation of the fragment specific methods.
    //////////////////////////////////////////////////////////////

    private void reloadViews() {
    	
    }
    
    private void reloadData() {
    	// Both the model and the view must exist; a layout without server_addr_edit_text leaves
    	// m_Address null and takes the dismiss branch.
    	if(m_Model != null && m_Address != null) {
        	m_Address.setText(m_Model.get_ServerAddr());
    	}
    	else {
    		dismiss();
    	}
    }

    private void saveData() {
    	if(m_Model != null && m_Address != null) {
    		// Runs only from the positive button, so the model changes only when the user
    		// confirms.
    		m_Model.set_ServerAddr(m_Address.getText().toString());
    	}
    }

}
