/*
 * Asks the user to confirm deleting one object from the shared model, identified by the index
 * passed to newInstance. onCreate and onDestroy each call OnStopSignal on the model.
 * onCreateDialog reads the index and builds a Yes/No alert whose Yes button calls deleteElement.
 * Unlike the other delete dialogs, it removes a whole object through the model and reports a
 * failure with a toast.
 */
package ru.ixvivik.sms_terminal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.Toast;

import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class DeleteObjectFragment extends DialogFragment
{
	private IActivityCallback mActivityCallback = IActivityCallback.ActivityCallbackStub;
	
    public static DeleteObjectFragment newInstance(int ak_obj_idx)
    {
    	Bundle args = new Bundle();
    	args.putInt("ElementIndex", ak_obj_idx);
    	DeleteObjectFragment frag = new DeleteObjectFragment();
    	frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement IActivityCallback; otherwise attaching throws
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
        Log.d("DeleteObjectFragment", "Created");
        m_Model = CreatorApplication.getModel();
        if (m_Model != null) m_Model.OnStopSignal();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	m_elem_idx = loadElementIndex();
    	if (m_Model == null || m_elem_idx < 0) dismiss();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.deleting);
        builder.setMessage(R.string.warning);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	deleteElement();  
            }
        });
        // No listener body is needed, because the alert closes itself after either button.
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
        Log.d("DeleteObjectFragment", "Destroyed");
        if (m_Model != null) m_Model.OnStopSignal();
        super.onDestroy();
    }
    
    private ApplicationModel m_Model;
	private int m_elem_idx;
	
	/**
	 * Reads the index straight from the arguments without checking for a current object. It
	 * returns -1 if the key is missing and -2 if there are no arguments.
	 */
	private int loadElementIndex()
	{
		Bundle args = getArguments();
		if (args != null)
			return args.getInt("ElementIndex", -1);
		return -2;
	}
	
	private void deleteElement()
	{
		// res starts as true, so a missing model shows no error toast; only a false result from
		// remove_AK_Object does.
		boolean res = true;
		if (m_Model != null) res = m_Model.remove_AK_Object(m_elem_idx);
		if (!res)
        	Toast.makeText(getActivity(), "Не удалось удалить объект", Toast.LENGTH_SHORT).show();
	}
}
