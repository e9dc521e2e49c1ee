/*
 * Shows a dialog for switching one relay control of the model's current object on or off.
 * newInstance stores the relay index in the arguments. onCreate fetches the shared model, calls
 * OnStopSignal and registers a callback under the key "ControlReleFragment" that dismisses the
 * dialog when settings or states change; onDestroy removes that key. onCreateDialog reads the
 * index back, wires the On and Off buttons and builds a message with the relay's name and number.
 * Each button looks the object up again at click time, sends its command only if the object is
 * ready, and then always closes the dialog.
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
import android.widget.Button;
import android.widget.Toast;

import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class ControlReleFragment extends DialogFragment
{
	/**
	 * Holds the stub while the fragment is detached, so the field is never null; onAttach replaces
	 * it with the host activity.
	 */
	private IActivityCallback mActivityCallback = IActivityCallback.ActivityCallbackStub;
	
    public static ControlReleFragment newInstance(int elem_idx)
    {
    	Bundle args = new Bundle();
    	args.putInt("ElementIndex", elem_idx);
    	ControlReleFragment frag = new ControlReleFragment();
    	frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement IActivityCallback, and any other host fails at once
        // with IllegalStateException.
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
        Log.d("ControlReleFragment", "Created");
        m_Model = CreatorApplication.getModel();
        if (m_Model != null)
        {
        	m_Model.OnStopSignal();
            
			// Only OnChangeSettingsOrStates is overridden, so a change in the model's settings or
			// states closes this dialog instead of leaving it open over changed data.
			ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub()
			{
				@Override
				public void OnChangeSettingsOrStates()
				{
					dismiss();
				}
			};
			m_Model.add_AkObjectCallback("ControlReleFragment", ak_obj_cb);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
    	m_elem_idx = loadElementIndex();
    	if (m_elem_idx < 0)
    		dismiss();
    	
    	AK_Object object = null;
    	if (m_Model != null) object = m_Model.get_AK_Object();
    	if (object == null || !object.is_Ready()) dismiss();
    	
        View v = getActivity().getLayoutInflater().inflate(
        		R.layout.fragment_control_edit_buttons, null);
        
        m_on_button = (Button) v.findViewById(R.id.on_rele_btn);
        final View.OnClickListener ocl_on_button = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The object is fetched again here rather than reused from dialog creation, so the
				// click acts on the model's current object; the relay lookup is guarded by a null
				// check, not a range check.
				AK_Object object = null;
				if (m_Model != null) object = m_Model.get_AK_Object();
				if (object != null && object.is_Ready())
				{
					AK_Object.IAkReleControl rc = object.get_ReleControl(m_elem_idx);
					if (rc != null)
					{
	            		Toast.makeText(getActivity(),
    						"Замыкание реле", Toast.LENGTH_LONG).show();
						rc.On();
					}
				}
				dismiss();
			}
		};
		if (m_on_button != null) m_on_button.setOnClickListener(ocl_on_button);
        
        m_off_button = (Button) v.findViewById(R.id.off_rele_btn);
        final View.OnClickListener ocl_off_button = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AK_Object object = null;
				if (m_Model != null) object = m_Model.get_AK_Object();
				if (object != null && object.is_Ready())
				{
					AK_Object.IAkReleControl rc = object.get_ReleControl(m_elem_idx);
					if (rc != null)
					{
	            		Toast.makeText(getActivity(),
    						"Размыкание реле", Toast.LENGTH_LONG).show();
						rc.Off();
					}
				}
				dismiss();
			}
		};
		if (m_off_button != null) m_off_button.setOnClickListener(ocl_off_button);
        
        String msg = "";
        // The index is range-checked against get_ReleControlCount before the lookup. For example,
        // a relay named Pump with number 3 gives "Pump (" plus the column-header string plus
        // ":3)". If the check fails, the message stays empty.
        if (object != null && m_elem_idx >= 0 && m_elem_idx < object.get_ReleControlCount())
        {
			AK_Object.IAkReleControl rc = object.get_ReleControl(m_elem_idx);
			if (rc != null)
			{
				msg = rc.get_Name() + " (";
				msg += getResources().getString(R.string.table_column_header_number)
					+ ":" + String.valueOf(rc.get_ReleNumber());
				msg += ")";
			}
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.controling_rele);
        builder.setMessage(msg);
        builder.setView(v);
        // The listener can be empty because an AlertDialog button closes the dialog after its
        // listener runs.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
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
        Log.d("ControlReleFragment", "Destroyed");
        // Removes the callback by the same key that onCreate added it under, so the model no
        // longer calls dismiss on this destroyed fragment.
        if (m_Model != null)
        {
        	m_Model.OnStopSignal();
            m_Model.rem_AkObjectCallback("ControlReleFragment");
        }
        super.onDestroy();
    }
    
    private ApplicationModel m_Model;
    /**
     * Index of the relay control within the current object, set once when the dialog is built and
     * used by both buttons.
     */
    private int m_elem_idx;
    private Button m_on_button;
    private Button m_off_button;

	/**
	 * Returns the stored index, or -1 if the arguments lack ElementIndex. Returns -2 when the
	 * model, its current object or the arguments are missing.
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
}
