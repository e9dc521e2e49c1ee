/*
 * Shows the stored login in a single edit field and writes it back to the shared ApplicationModel
 * when Enter is pressed in that field. The model is fetched in onCreate, and a callback registered
 * under the fragment's tag refills the field whenever the model reports a settings or state
 * change; onDestroy removes it under the same tag. onResume and onDestroy both send the model a
 * stop signal. When there is no model, reloadAll asks the host activity to close the details
 * screen, so the host must implement IDetailsActivityCallback or onAttach throws.
 */
package ru.ixvivik.sms_terminal;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class AuthorizeSettingsFragment
	extends Fragment
	implements IActivityCallback.IFragmentRefreshable
{

	private EditText m_code_edit;
	private ApplicationModel m_Model;
	
	/**
	 * Reset to the stub in onDetach, so reloadAll can call it at any point without a null check.
	 */
	private IActivityCallback.IDetailsActivityCallback mActivityCallback =
			IActivityCallback.DetailsActivityCallbackStub;
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the IDetailsActivityCallback interface. If not, it throws an exception
        if (context instanceof IActivityCallback.IDetailsActivityCallback)
        {
            mActivityCallback = (IActivityCallback.IDetailsActivityCallback) context;
        }
        else
        {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }		
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;
	}

	public AuthorizeSettingsFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		super.onCreate(savedInstanceState);
		Log.d("AuthorizeSettingsFragment", "Created");
		setHasOptionsMenu(true);
		// The model may be null here; every later use in this class checks m_Model before touching
		// it.
		m_Model = CreatorApplication.getModel();
		if (m_Model != null){
			ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub() {
				@Override
				public void OnChangeSettingsOrStates()
				{
					reloadAll();
				}	   				
			};		
			// The same key is passed to rem_AkObjectCallback in onDestroy, so the two strings must
			// stay identical for the callback to be removed.
			m_Model.add_AkObjectCallback("AuthorizeSettingsFragment", ak_obj_cb);
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(
        		R.layout.fragment_authorize_settings, container, false);
        m_code_edit = (EditText) rootView.findViewById(
        		R.id.auth_login_edit);

        if (m_code_edit != null){ 
    		m_code_edit.setOnKeyListener(new View.OnKeyListener() {
    			 
    	        public boolean onKey(View v, int keyCode, KeyEvent event) {
    	        	boolean result = false;
    				
    				// Only the key-down half of Enter saves, so one press saves once instead of on
    				// both down and up; returning true consumes the event so the field never
    				// receives the Enter itself.
    				if(event.getAction() == KeyEvent.ACTION_DOWN &&
    					    keyCode == KeyEvent.KEYCODE_ENTER) {				 
    					saveData();
    					result = true;
    				}			
    	            return result;
    	        }
    	    });
        }

        return rootView;
    }
	
	@Override
	public void onResume(){
		super.onResume();
		Log.d("AuthorizeSettingsFragment", "onResume");
		if (m_Model != null)
			m_Model.OnStopSignal();
		// Refills the field from the model on every resume, since the login may have changed while
		// the fragment was paused.
		reloadAll();
	}	

	@Override
	public void onDestroy()
	{
		Log.d("AuthorizeSettingsFragment", "Destroyed");
		if (m_Model != null){
			m_Model.OnStopSignal();
			m_Model.rem_AkObjectCallback("AuthorizeSettingsFragment");
		}
		super.onDestroy();

	}
    
	@Override
	public void onRefreshState()
	{
		Log.d("AuthorizeSettingsFragment", "onRefreshAtate");
	}	

	private void reloadAll(){
		Log.d("AuthorizeSettingsFragment", "reloadAll");
		if (m_Model != null){
			if (m_code_edit != null)
				m_code_edit.setText(m_Model.get_Login());
		} else {
			mActivityCallback.onSelfDetailsFinish();
		}				
	}	
    
	private void saveData(){
		if (m_Model != null){
			// If the edit view was not found, an empty login is saved.
			String s = "";
			if (m_code_edit != null)
				s = m_code_edit.getText().toString();
			String msg1 = "SaveLogin: " + s;
			Log.d("AuthorizeSettingsFragment", msg1);
			m_Model.set_Login(s);
		}
	}

}
