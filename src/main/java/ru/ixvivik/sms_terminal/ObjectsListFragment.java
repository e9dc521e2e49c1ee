/*
 * Shows a dialog listing every object held by the shared model, with the current object checked,
 * and makes the checked row the current object when OK is pressed. onCreate takes the model and
 * registers a change callback under the key "ObjectsListFragment", so that any model change
 * refills the list through reloadAll. onDestroy removes that callback under the same key.
 * onCreateDialog must install ObjectsAdapter on the list before reloadAll runs, because reloadAll
 * casts the list's adapter to that type. When the model is missing, the activity is told through
 * onSelfDetailsFinish.
 */
package ru.ixvivik.sms_terminal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class ObjectsListFragment extends DialogFragment  {
	
    // The activity attached to this fragment. The activity will provide a value for this
    private IActivityCallback.IDetailsActivityCallback mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;

    // Factory method.
    public static ObjectsListFragment newInstance() {
        return new ObjectsListFragment();
    }

    //////////////////////////////////////////////////////////////
    // Implementation of the Fragment's life cycle calls.
    //////////////////////////////////////////////////////////////
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof IActivityCallback.IDetailsActivityCallback))
        {
           throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        
        mActivityCallback = (IActivityCallback.IDetailsActivityCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;
    }

    private ApplicationModel m_Model;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        Log.d("ObjectsListFragment", "Created");

        m_Model = CreatorApplication.getModel();
        if(m_Model != null) {
        	m_Model.OnStopSignal();
            // Model changes reach this fragment through this callback, which simply reloads the
            // list; it may fire before the dialog exists, and reloadAll allows for that by
            // checking m_objects_list.
            ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub() {
                @Override
                public void OnChangeSettingsOrStates() {
                    reloadAll();
                }
            };
            // The key string must match the one passed to rem_AkObjectCallback in onDestroy, or
            // the callback stays registered after the fragment is gone.
            m_Model.add_AkObjectCallback("ObjectsListFragment", ak_obj_cb);
        }
    }

    private ListView m_objects_list;
    private TextView m_hide_text;

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_object_list, null);

        // Defaults to true so that with no model the empty text is shown and no OK button is
        // added.
        boolean no_objects = true;

        if (m_Model != null) {
            no_objects = (m_Model.get_AK_Object_Count() == 0);
        }
	    
	    m_hide_text = (TextView) v.findViewById(R.id.no_object_text);
	    // The text is visible only when the count is zero; for example, with 3 objects it is GONE
	    // and the list alone is shown.
	    if (m_hide_text != null) {
        	if (no_objects) {
        		m_hide_text.setVisibility(View.VISIBLE);
        	}
        	else {
        		m_hide_text.setVisibility(View.GONE);
        	}
	    }
	    
	    m_objects_list = (ListView) v.findViewById(R.id.objects_list_view);
		if(m_objects_list != null) {	    	
		    // This adapter has to be set before reloadAll below, which casts getAdapter() to
		    // ObjectsAdapter.
		    ObjectsAdapter adapter = new ObjectsAdapter(getActivity());
		    m_objects_list.setAdapter(adapter);
		    // Single choice mode lets setItemChecked and getCheckedItemPosition track one selected
		    // row.
		    m_objects_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		
		reloadAll();
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.objects_dlg_title);
        builder.setView(v);
        
        // Without objects there is nothing to select, so only the cancel button is offered.
        if (!no_objects) {
	        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
                    saveAll();
	            }
	        });
        }
        
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
                
            }
        });
        
        return builder.create();
	}


    @Override
    public void onDestroy() {

        Log.d("ObjectsListFragment", "Destroyed");

        if(m_Model != null) {
        	m_Model.OnStopSignal();
            // Removing the callback under the same key stops model changes from calling reloadAll
            // on a destroyed fragment.
            m_Model.rem_AkObjectCallback("ObjectsListFragment");
        }
        
        super.onDestroy();
    }
    
    /**
     * Adapter whose rows show each object's name; its contents are replaced as a whole by setAll.
     */
    private class ObjectsAdapter extends ArrayAdapter<AK_Object> {
		
    	public ObjectsAdapter(Context context) {
    		super(context, R.layout.object_list_item);
    	}
    	
    	@Override    	    	
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused and only its text is replaced; a new one is inflated
            // only when none is passed in.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.object_list_item, null);
            }

            AK_Object obj = getItem(position);
            if (obj != null) {
                // object_list_item must contain a TextView with id android.R.id.text1, or the
                // setText call fails.
                final TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
                tv.setText(obj.get_Name());
            }

            return convertView;
        }

        public void setAll() 
        {
	        // The list is cleared first so repeated reloads do not duplicate entries; with a null
	        // model it stays empty.
	        clear();
	        
	        if  (m_Model != null) {
		        // Items are added in model index order, so list position i matches model object i,
		        // which select_AK_Object and indexOf_cur_AK_Object rely on.
		        for (int i = 0; i < m_Model.get_AK_Object_Count(); ++i) {
		        	add(m_Model.get_AK_Object(i));
		        }
	        }
        }
	}

    //////////////////////////////////////////////////////////////
    // Implementation of the fragment specific methods.
    //////////////////////////////////////////////////////////////
    private void reloadAll() {
    	// Refills the adapter from the model, then checks the row of the current object; for
    	// example, index 2 checks the third row, and a negative index leaves the check state
    	// untouched.
    	Log.d("ObjectsListFragment", "reloadAll");
        if (m_Model != null) {
        	if (m_objects_list != null) {
	    		((ObjectsAdapter)m_objects_list.getAdapter()).setAll();
	            int index = m_Model.indexOf_cur_AK_Object();
	            if (index >= 0) {
	            	m_objects_list.setItemChecked(index, true);
	            }
	    	}
        }
        else {
        	// With no model the dialog has nothing to show, so the activity is asked to finish the
        	// details view.
        	mActivityCallback.onSelfDetailsFinish();
        }
    }
    
    private void saveAll() {
    	if (m_Model != null) {
	    	if (m_objects_list != null) {
	    		// Returns ListView.INVALID_POSITION when no row is checked, in which case the
	    		// current object stays as it was.
	    		int index = m_objects_list.getCheckedItemPosition();
	    		if (index != ListView.INVALID_POSITION) {
	    			m_Model.select_AK_Object(index);
	    		}
	    	}
		}
        else {
        	mActivityCallback.onSelfDetailsFinish();
        }
    }

}
