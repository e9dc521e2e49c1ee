/*
 * Shows the current object's parts groups in a list and opens dialog fragments to modify or delete
 * them. The model comes from CreatorApplication in onCreate, where a change callback is registered
 * under the fragment's name. That callback, onResume and onRefreshState all funnel into reloadAll,
 * which sets the activity title and refills the adapter from the model's AK_Object. Click and
 * long-click pass the row position to ModifyPartsGroupFragment or DeletePartsGroupFragment, and
 * the options menu passes -1 to ModifyPartsGroupFragment. Whenever the model has no AK_Object, the
 * fragment asks the host activity to finish the details view.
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

import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

/**
 * Implements IFragmentRefreshable so the host activity can push a refresh through onRefreshState,
 * which reloads the list the same way a model change does.
 */
public class PartsGroupSettingsFragment extends Fragment implements IActivityCallback.IFragmentRefreshable {
    // Callback
    private IActivityCallback.IDetailsActivityCallback mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;

    /**
     * Stays null until onCreateView runs, so reloadAll checks it before touching the adapter.
     */
    private ListView m_items_list;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement IDetailsActivityCallback; attaching to any other context fails
        // at once instead of failing later on a title or finish call.
        if (!(context instanceof IActivityCallback.IDetailsActivityCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mActivityCallback = (IActivityCallback.IDetailsActivityCallback)context;
    }

    @Override
    public void onDetach() {
        // Swapping back to the stub means model callbacks that still arrive after detach call
        // no-op methods rather than a detached activity.
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;
    }

    //==============================================================================================
    private ApplicationModel m_Model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PartsGroupSettingsFragment","Created");
        setHasOptionsMenu(true);
        // The model may be null, and every later use checks m_Model before calling it.
        m_Model = CreatorApplication.getModel();
        if (m_Model!=null) {
            // Only OnChangeSettingsOrStates is overridden; the stub base supplies the other
            // callback methods.
            ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub() {
                @Override
                public void OnChangeSettingsOrStates() {
                    reloadAll();
                }
            };
            // The key string must match the one passed to rem_AkObjectCallback in onDestroy, or
            // the registration is left behind after the fragment is gone.
            m_Model.add_AkObjectCallback("PartsGroupSettingsFragment", ak_obj_cb);
        }
    }

    public PartsGroupSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // If the layout has no items_list view, no adapter or listeners are set, and reloadAll
        // skips the list update.
        View rootView = inflater.inflate(R.layout.parts_group_settings_fragment, container, false);

        // Set the adapter
        m_items_list = (ListView) rootView.findViewById(R.id.items_list);
        if (m_items_list != null) {
            PartsGroupAdapter adapter = new PartsGroupAdapter(getActivity());
            m_items_list.setAdapter(adapter);

            m_items_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                    // The object is fetched again on each click rather than cached, so a click
                    // after the model loses its object closes the details view instead of opening
                    // a dialog.
                    AK_Object ak_object = (m_Model!=null) ? m_Model.get_AK_Object():null;
                    if (ak_object==null) { mActivityCallback.onSelfDetailsFinish(); return; }
                    // The row position is used as the parts group index, which holds because
                    // setAll adds groups in index order starting at zero.
                    ModifyPartsGroupFragment dlg_frdg = ModifyPartsGroupFragment.newInstance(position);
                    dlg_frdg.show(getFragmentManager(), "PartsGroupSettingsFragment");
                }
            });

            m_items_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                    AK_Object ak_object = (m_Model!=null) ? m_Model.get_AK_Object():null;
                    // Returning true consumes the long press, so it is not also delivered as a
                    // normal click.
                    if (ak_object==null) { mActivityCallback.onSelfDetailsFinish(); return true; }
                    DeletePartsGroupFragment dlg_frdg = DeletePartsGroupFragment.newInstance(position);
                    dlg_frdg.show(getFragmentManager(), "PartsGroupSettingsFragment");
                    return true;
                }
            });
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("PartsGroupSettingsFragment","onResume");

        // OnStopSignal is sent on every resume before the list is reloaded, and again in onDestroy
        // and before the menu action.
        if (m_Model != null) { m_Model.OnStopSignal(); }
        reloadAll();
    }

    @Override
    public void onDestroy() {
        Log.d("PartsGroupSettingsFragment","Destroyed");
        if (m_Model != null) {
            m_Model.OnStopSignal();
            // Removes the callback registered in onCreate under the same key.
            m_Model.rem_AkObjectCallback("PartsGroupSettingsFragment");
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar
        inflater.inflate(R.menu.parts_group_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu action is always reported as handled, whether or not an object exists; other
        // items go to the superclass.
        boolean ret_val = false;
        final int id = item.getItemId();

        if (id == R.id.action_to_interface) {
            if (m_Model != null) { m_Model.OnStopSignal(); }

            AK_Object ak_object = (m_Model!=null) ? m_Model.get_AK_Object():null;
            if (ak_object!=null) {
                // Passes -1 rather than a row position; a real row position is never below 0.
                ModifyPartsGroupFragment dlg_frdg = ModifyPartsGroupFragment.newInstance(-1);
                dlg_frdg.show(getFragmentManager(), "PartsGroupSettingsFragment");
            } else mActivityCallback.onSelfDetailsFinish();

            ret_val = true;
        } else ret_val = super.onOptionsItemSelected(item);

        return ret_val;
    }

    //==============================================================================================
    @Override
    public void onRefreshState() {
        Log.d("PartsGroupSettingsFragment","onRefreshAtate");
        reloadAll();
    }

    /**
     * Called from onResume, onRefreshState and the model callback. It can run before the view
     * exists, so the list update is guarded, while the title is always sent.
     */
    private void reloadAll() {
        Log.d("PartsGroupSettingsFragment","reloadAll");

        AK_Object ak_object = (m_Model!=null) ? m_Model.get_AK_Object():null;
        // With an object, the title is built as number, name and the parts-group label, for
        // example "12 - Garage / <label>"; without one it falls back to the main settings title.
        String title = (ak_object==null) ? getResources().getString(R.string.titleMainSettings)
                :(ak_object.get_AK_Number().toString() + " - "+ak_object.get_Name()
                +" / "+getResources().getString(R.string.partsgroup_settings));
        mActivityCallback.onSetTitle(title);

        if (ak_object!=null) {
            if (m_items_list != null) {
                ((PartsGroupAdapter) m_items_list.getAdapter()).setAll(ak_object);
                ((PartsGroupAdapter) m_items_list.getAdapter()).notifyDataSetChanged();
            }
        } else mActivityCallback.onSelfDetailsFinish();
    }

    //==============================================================================================
    private class PartsGroupAdapter extends ArrayAdapter<AK_Object.IAkPartsGroup> {
        public PartsGroupAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);
        }

        /**
         * Rows reuse the platform two-line item layout. The first line shows the group name and
         * the second lists the parts that are set in the group's mask.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        android.R.layout.simple_list_item_2, null);
            }

            AK_Object ak_object = (m_Model!=null) ? m_Model.get_AK_Object():null;

            String elem_txt = "";
            String elem_subtxt = "";
            AK_Object.IAkPartsGroup pg = getItem(position);
            // Only bits below the object's part count are examined; with no object the count is 0
            // and the second line stays empty.
            final int parts_cnt = (ak_object!=null) ? ak_object.get_PartsCount():0;
            if (pg!=null) {
                elem_txt = pg.get_Name();
                final long parts_mask = pg.get_PartsMask();
                for (int i = 0; i < parts_cnt; ++i) {
                    // Shift binds tighter than &, so this tests bit i of the mask. For example,
                    // mask 5 (binary 101) with 4 parts gives the label followed by ":1,3", because
                    // the part numbers shown are one-based.
                    if ((1L << i & parts_mask) != 0) {
                        // The label and colon are written once, before the first set part, and
                        // commas separate the parts after it.
                        if (elem_subtxt.length() == 0) {
                            elem_subtxt += getResources().getString(R.string.part_elem)+":";
                        } else elem_subtxt += ",";
                        elem_subtxt += String.valueOf(i + 1);
                    }
                }
            }

            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            // Padding is reset on every call because recycled views keep whatever was set on them
            // before.
            tv.setPadding(48, 0, 0, 0);
            tv.setText(elem_txt);

            TextView stv = (TextView) convertView.findViewById(android.R.id.text2);
            stv.setPadding(48, 0, 0, 0);
            stv.setText(elem_subtxt);

            return convertView;
        }

        public void setAll(AK_Object ak_object) {
            // Clears first so repeated reloads replace the list instead of appending duplicates; a
            // null object leaves it empty.
            clear();
            if (ak_object!=null) {
                for (int i = 0; i < ak_object.get_PartsGroupCount(); ++i) {
                    add(ak_object.get_PartsGroup(i));
                }
            }
        }
    }
}
