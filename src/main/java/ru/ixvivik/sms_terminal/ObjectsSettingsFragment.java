/*
 * Shows the objects of the shared model as a full-screen list in which a tap makes an object
 * current, a long press offers to delete it, and a menu action opens a dialog that adds a new one.
 * onCreate registers a model change callback under the key "ObjectsSettingsFragment" and enables
 * the options menu, and onDestroy removes that callback. reloadAll refills the list and checks the
 * current object; it runs on resume, on every model change and when the activity calls
 * onRefreshState. Whenever the model is missing, the activity is told through onSelfDetailsFinish.
 */
package ru.ixvivik.sms_terminal;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class ObjectsSettingsFragment extends Fragment implements IActivityCallback.IFragmentRefreshable
{
    // The activity attached to this fragment. The activity will provide a value for this
    private IActivityCallback.IDetailsActivityCallback mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;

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

        Log.d("ObjectsSettingsFragment", "Created");

        // Without this the framework never calls onCreateOptionsMenu, and the add-object action
        // would not appear.
        setHasOptionsMenu(true);

        m_Model = CreatorApplication.getModel();
        if(m_Model != null) {
            // Every model change refills the list; if the view is not created yet, reloadAll finds
            // m_objects_list null and only refreshes nothing.
            ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub() {
                @Override
                public void OnChangeSettingsOrStates() {
                    reloadAll();
                }
            };
        	// The same key has to be used in onDestroy to remove this callback.
        	m_Model.add_AkObjectCallback("ObjectsSettingsFragment", ak_obj_cb);
        }
    }

    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_object_settings, container, false);

        setMenuVisibility(true);

	    m_objects_list = (ListView) rootView.findViewById(R.id.objects_list_view);
		if(m_objects_list != null) {	    	
		    // ObjectsAdapter must be the list's adapter, because reloadAll casts getAdapter() to
		    // it.
		    final ObjectsAdapter adapter = new ObjectsAdapter(getActivity());
		    m_objects_list.setAdapter(adapter);
		    m_objects_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		    m_objects_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
						long id) {
					// A tap changes the current object at once, without a confirm step; the
					// model's change callback then reloads the list.
					if  (m_Model != null) {
						if (position >= 0) {
							m_Model.select_AK_Object(position);
						}
					}
			        else {
			        	mActivityCallback.onSelfDetailsFinish();
			        }
					
				}
			});
            m_objects_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
				public boolean onItemLongClick(AdapterView<?> parent, View itemClicked, int position,
						long id) {
					// Deletion is offered only while more than one object exists; for example,
					// with a count of 1 a long press shows a toast and opens no dialog.
					if  (m_Model != null) {
                        // At least one object has to remain after deletion
                        if(m_Model.get_AK_Object_Count() > 1) {
                            // The position is passed on so the delete dialog acts on the object at
                            // the same index, which matches because the list mirrors model order.
                            final DeleteObjectFragment dlg_frdg = DeleteObjectFragment.newInstance(position);
                            dlg_frdg.show(getFragmentManager(), "ObjectsSettingsFragment");
                        }
                        else {
                            Toast.makeText(getActivity(), "Должен остаться хотя бы 1 объект", Toast.LENGTH_SHORT).show();
                        }
					}
			        else {
			        	mActivityCallback.onSelfDetailsFinish();
			        }

                    // Returning true consumes the long press, so no ordinary tap, and no
                    // selection, follows it.
                    return true;
				}
			});
		}

		return rootView;
	}

    /**
     * Null until onCreateView has run; reloadAll checks it before use.
     */
    private ListView m_objects_list;

    @Override
    public void onResume() {
        super.onResume();

        Log.d("ObjectsSettingsFragment", "onResume");

        if(m_Model != null) {
            // OnStopSignal is called each time the fragment resumes, as well as on destroy and
            // before the add dialog opens.
            m_Model.OnStopSignal();
        }

        // Reloading on resume makes the list show changes made to the model while the fragment was
        // not in the foreground.
        reloadAll();
    }

    @Override
    public void onDestroy() {

        Log.d("ObjectsSettingsFragment", "Destroyed");

        if(m_Model != null) {
            // Removing the callback with the key used in onCreate stops model changes from
            // reaching a destroyed fragment.
            m_Model.rem_AkObjectCallback("ObjectsSettingsFragment");
        }

        if(m_Model != null) {
            m_Model.OnStopSignal();
        }

        super.onDestroy();
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // Adds this fragment's object actions to the activity's menu.
        inflater.inflate(R.menu.activity_objects_actions, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        int id = item.getItemId();

        if (id == R.id.action_add_object_lat_lng) {
        	if (m_Model != null) {
                m_Model.OnStopSignal();
        		// The add dialog shares this fragment's tag; with a null model no dialog opens and
        		// the call falls through to super after the activity is told to finish.
        		final AddObjectFragment dlg_frdg = AddObjectFragment.newInstance();
        		dlg_frdg.show(getFragmentManager(), "ObjectsSettingsFragment");
        		return true;
        	}
            else {
            	mActivityCallback.onSelfDetailsFinish();
            }
        }

        return super.onOptionsItemSelected(item);
    }

	/**
	 * Row adapter naming each object; setAll mirrors the model's order so row i is model object i.
	 */
	private class ObjectsAdapter extends ArrayAdapter<AK_Object> {
		
    	public ObjectsAdapter(Context context) {
    		super(context, R.layout.object_list_item);
    	}
    	
    	@Override    	    	
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates a new row only when the list has none to recycle.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.object_list_item, null);
            }

            AK_Object obj = getItem(position);
            if (obj != null) {
                final TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
                tv.setText(obj.get_Name());
            }

            return convertView;
        }

        public void setAll() {
	        // Clearing first keeps repeated reloads from duplicating rows; a null model leaves the
	        // list empty.
	        clear();
	        
	        if  (m_Model != null) {
		        for (int i = 0; i < m_Model.get_AK_Object_Count(); ++i) {
		        	add(m_Model.get_AK_Object(i));
		        }
	        }
        }
    }

	////////////////////////////////////////////////////////////////////////
    // Реализация методов интерфейса IFragmentRefreshable
    ////////////////////////////////////////////////////////////////////////

	@Override
	public void onRefreshState() {
		// Called by the activity through IFragmentRefreshable so it can force the list to be
		// rebuilt from the model.
		Log.d("ObjectsSettingsFragment", "onRefreshAtate");
		reloadAll();
	}

	
	/////////////////////////////////////////////////////////////////////////
    // Implementation of the fragment specific methods.
	/////////////////////////////////////////////////////////////////////////
    private void reloadAll() {
        // Rebuilds the rows, then checks the current object's row; for example, if
        // indexOf_cur_AK_Object returns 1, the second row is checked, while a negative value
        // leaves the check state untouched.
        Log.d("ObjectsSettingsFragment", "reloadAll");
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
            // With no model the activity is asked to leave this details screen.
            mActivityCallback.onSelfDetailsFinish();
        }
    }

}
