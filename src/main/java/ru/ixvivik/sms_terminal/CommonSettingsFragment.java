/*
 * Shows the common settings of the model's current AK_Object as two-line list rows, with titles
 * from a string array and values read live from the object. Positions 0 to 4 map to name, number,
 * password, format and network enable, and tapping one opens the matching edit dialog. Only the
 * enable dialog reports back, through onActivityResult with request code 4, which writes the new
 * flag into the object. A model callback, onResume and onRefreshState all run reloadAll, which
 * sets the activity title and redraws the list, or asks the activity to close the details screen
 * when no object exists.
 */
package ru.ixvivik.sms_terminal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class CommonSettingsFragment
	extends Fragment
	implements IActivityCallback.IFragmentRefreshable
{
	private ListView m_list;
	private ApplicationModel m_Model;
	
	/**
	 * Kept non-null by falling back to the stub after detach, so reloadAll and the click handler
	 * can call it unconditionally.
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

	public CommonSettingsFragment()
	{
	}

	/**
	 * Only the titles are stored in the adapter; subtitles are fetched from the model on every
	 * getView call, so notifyDataSetChanged alone is enough to show edited values.
	 */
	private class CommonAdapter 
		extends ArrayAdapter<String> 
	{ 
		public CommonAdapter(Context context, String[] str_arr) { 
			super(context, android.R.layout.simple_list_item_2, str_arr);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{

			View view = convertView;
			AK_Object ak_object = null;
	
			// A recycled row view is reused as is; only a missing one is inflated from the stock
			// two-line layout.
			if (view == null)
			{
		        LayoutInflater inflater = LayoutInflater.from(getContext());
		        view = inflater.inflate(android.R.layout.simple_list_item_2, null);
			} 
			if (m_Model != null)
				ak_object = m_Model.get_AK_Object();
	
			String elem = getItem(position);
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			tv.setPadding(48, 0, 0, 0);
			tv.setText(elem);
			
			TextView stv = (TextView) view.findViewById(android.R.id.text2);
			stv.setPadding(48, 0, 0, 0);
			
			if (ak_object != null){
				switch(position){
				case 0:
					stv.setText(String.valueOf(ak_object.get_Name()));
					break;
				case 1:
					stv.setText(String.valueOf(ak_object.get_AK_Number()));
					break;
				case 2:
					stv.setText(String.valueOf(ak_object.get_Password()));
					break;		
				case 3:
					if (ak_object != null){
						int format = ak_object.get_Format();
						// Format is 1-based against the array: format 1 shows element 0, format 2
						// shows element 1, and any other value leaves the subtitle untouched.
						if ((format >= 1) && (format <= 2)){
							String fmt = String.valueOf(getResources().getStringArray(R.array.ak_format_array)[format - 1]); 
							stv.setText(fmt);
						}
					}
					break;		
				case 4:
					// setText with a resource id resolves it to the on or off string.
					stv.setText((ak_object.is_NetEnable() ? R.string.on : R.string.off));
					break;						
				default:	
					stv.setText((CharSequence)null);
				}
			}

			// The network-enable row is greyed out and made to swallow clicks when the model has
			// no server address, so its dialog cannot be opened.
			boolean stv_enable = true; 
			if (position == 4)
				if (m_Model.get_ServerAddr().isEmpty())
					stv_enable = false;
			tv.setEnabled(stv_enable);
			stv.setEnabled(stv_enable);
			
			// A clickable item view consumes the click, so disabled rows can't be selected
			view.setClickable(stv_enable ? false: true);
			
			return view;
		} 
	}		
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("CommonSettingsFragment", "Created");
		m_Model = CreatorApplication.getModel();
		if (m_Model != null){
			ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub() {
				@Override
				public void OnChangeSettingsOrStates()
				{
					reloadAll();
				}	   				
			};		
			m_Model.add_AkObjectCallback("CommonSettingsFragment", ak_obj_cb);
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(
        		R.layout.fragment_common_settings, container, false);
        m_list = (ListView) rootView.findViewById(
        		R.id.fcs_listview);
        if (m_list != null){
	        // The title array fixes how many rows exist; positions beyond 4 get a null subtitle
	        // and do nothing on click.
	        CommonAdapter adapter = new CommonAdapter(getActivity(),
	        		getResources().getStringArray(
	        				R.array.common_settings_array));
	        m_list.setAdapter(adapter);
	        m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        {					 
	            public void onItemClick(AdapterView<?> parent, View itemClicked, 
	            		int position, long id) 
	            {
	            	AK_Object ak_object = null;

	            	if (m_Model != null)
	            		ak_object = m_Model.get_AK_Object();
	            	// With no current object the click closes the details screen instead of
	            	// opening a dialog.
	            	if (ak_object != null) {
	            		switch(position) {
	            		case 0: // Name -----------------------------
	            		{
		            		ModifyAkNameFragment dlg_frdg = ModifyAkNameFragment.newInstance();
		            		dlg_frdg.show(getFragmentManager(), "CommonSettingsFragment");	          		            			            		
			            	break;
	            		}
		            	case 1: // Number -----------------------------
		            	{
		            		ModifyAkNumberFragment dlg_frdg = ModifyAkNumberFragment.newInstance();
		            		dlg_frdg.show(getFragmentManager(), "CommonSettingsFragment");	          		            			            		
			            	break;
		            	}
		            	case 2: // Password ---------------------------
		            	{
		            		ModifyAkPasswordFragment dlg_frdg = ModifyAkPasswordFragment.newInstance();
		            		dlg_frdg.show(getFragmentManager(), "CommonSettingsFragment");	          		            			            		
			            	break;
		            	}
		            	case 3: // Format -----------------------------
		            	{
		            		ModifyAkTypeFragment dlg_frdg = ModifyAkTypeFragment.newInstance();
		            		dlg_frdg.show(getFragmentManager(), "CommonSettingsFragment");	          		            			            		
			            	break;
		            	}
		            	case 4: // Enable -----------------------------
		            	{
		            		ModifyEnableFragment dlg_frdg = ModifyEnableFragment.newInstance(
		            				ak_object.is_NetEnable());
		            		// Setting this fragment as target with request code 4 is what routes
		            		// the dialog's result into onActivityResult; the other dialogs are
		            		// shown without a target.
		            		dlg_frdg.setTargetFragment(CommonSettingsFragment.this, 
		            				4);
		            		dlg_frdg.show(getFragmentManager(), "CommonSettingsFragment");	          		            			            		
			            	break;
		            	}
		            	}
	            	} else {
	            		mActivityCallback.onSelfDetailsFinish();
	            	}
	            }
	        }); 	
        }
        return rootView;
    }
 
    @Override
    public void onActivityResult(int request_code, int result_code, Intent next_intent) 
    {
		// Only an OK result for request code 4 is handled; if the extra is absent it reads as
		// false and turns networking off.
		if ((request_code == 4)&&
					(result_code == Activity.RESULT_OK)){
			Log.d("CommonSettingsFragment", "onActivityResult:Ok");
			AK_Object ak_object = null;         	

			if (m_Model != null)
				ak_object = m_Model.get_AK_Object();
			if (ak_object != null){
				boolean new_enable = next_intent.getBooleanExtra(
								"ru.ixvivik.sms_terminal.net_enable", false);
				ak_object.set_NetEnable(new_enable);
			}
		}
    }
	
	@Override
	public void onResume(){
		super.onResume();
		Log.d("CommonSettingsFragment", "onResume");
		if (m_Model != null)
			m_Model.OnStopSignal();
		reloadAll();
	}	

	@Override
	public void onDestroy()
	{
		Log.d("CommonSettingsFragment", "Destroyed");
		if (m_Model != null){
			m_Model.OnStopSignal();
			// Removes the callback registered in onCreate under the same key, so the model stops
			// calling reloadAll on a destroyed fragment.
			m_Model.rem_AkObjectCallback("CommonSettingsFragment");
		}
		super.onDestroy();

	}
	
	@Override
	public void onRefreshState()
	{
		Log.d("CommonSettingsFragment", "onRefreshAtate");
		// An external refresh request redraws the same way as a model change.
		reloadAll();
	}	
	
	private void reloadAll()
	{
		Log.d("CommonSettingsFragment", "reloadAll");
		AK_Object ak_object = null;
		if (m_Model != null)
			ak_object = m_Model.get_AK_Object();
		String title;
		
		if (ak_object == null)
			title = getResources().getString(R.string.none_ak);				
		else {
			// Builds "number - name / section title", for example number 5 and name Gate give "5 -
			// Gate / " followed by the common-settings title string.
			title = ak_object.get_AK_Number().toString() + 
						" - " + ak_object.get_Name() + " / " + 
						getResources().getString(R.string.title_common_settings);			
		}

		mActivityCallback.onSetTitle(title);
		// The title is set before this check, so even when the screen is about to close it shows
		// the no-object text.
		if (ak_object != null){
			if (m_list != null)
				((CommonAdapter)m_list.getAdapter()).notifyDataSetChanged();
		} else {
			mActivityCallback.onSelfDetailsFinish();
		}
	}	
}
