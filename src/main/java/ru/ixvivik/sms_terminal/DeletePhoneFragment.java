/*
 * Asks the user to confirm removing one phone entry, by index, from the model's current object.
 * newInstance puts the index in the arguments, and onCreateDialog reads it back. The Yes button
 * runs deleteElement, which checks the index against the current phone count before removing. The
 * shared model gets OnStopSignal both when the fragment is created and when it is destroyed.
 */
package ru.ixvivik.sms_terminal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class DeletePhoneFragment extends DialogFragment
{
	private IActivityCallback mActivityCallback = IActivityCallback.ActivityCallbackStub;
	
    public static DeletePhoneFragment newInstance(int parts_index)
    {
    	Bundle args = new Bundle();
    	args.putInt("ElementIndex", parts_index);
    	DeletePhoneFragment frag = new DeletePhoneFragment();
    	frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Any host that does not implement IActivityCallback makes attaching fail with
        // IllegalStateException.
        if (!(context instanceof IActivityCallback))
        	throw new IllegalStateException("Activity must implement fragment's callbacks.");
        mActivityCallback = (IActivityCallback) context;
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        mActivityCallback = IActivityCallback.ActivityCallbackStub;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("DeletePhoneFragment", "Created");
        m_Model = CreatorApplication.getModel();
        if (m_Model != null) m_Model.OnStopSignal();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	m_elem_idx = loadElementIndex();
    	if (m_Model == null || m_elem_idx < 0) dismiss();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.deleting_phone);
        builder.setMessage(R.string.warning);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	deleteElement();  
            }
        });
        // No work is needed for No, because the alert dismisses itself after the listener.
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int which)
        	{
        	}
        });
        
        return builder.create();
    }
    
    @Override
    public void onDestroy()
    {
        Log.d("DeletePhoneFragment", "Destroyed");
        if (m_Model != null) m_Model.OnStopSignal();
        super.onDestroy();
    }
    
    private ApplicationModel m_Model;
	/**
	 * Index of the phone to remove, fixed when the dialog is built.
	 */
	private int m_elem_idx;
	
	/**
	 * A negative result means there is nothing to delete: -1 if ElementIndex is absent, and -2 if
	 * the model, its current object or the arguments are missing.
	 */
	private int loadElementIndex()
	{
		AK_Object ak_object = null;
		if (m_Model != null) ak_object = m_Model.get_AK_Object();
		if (ak_object != null)
		{
			Bundle args = getArguments();
			if (args != null)
				return args.getInt("ElementIndex", -1);
		}
		return -2;
	}
	
	private void deleteElement()
	{
		AK_Object object = null;
		if (m_Model != null) object = m_Model.get_AK_Object();
		// The object is looked up again at click time, and the index must lie within
		// get_PhoneCount. For example, with 2 phones, indexes 0 and 1 are removed and index 2 is
		// skipped silently.
		if (object != null && m_elem_idx >= 0 && m_elem_idx < object.get_PhoneCount())
			object.rem_Phone(m_elem_idx);
	}
}
