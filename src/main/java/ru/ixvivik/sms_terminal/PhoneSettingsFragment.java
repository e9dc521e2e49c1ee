/*
 * Lists the phone records of the current object and opens dialog fragments to modify or delete
 * them, following the same lifecycle as the other settings fragments. The model is taken in
 * onCreate and a change callback is registered under the fragment's name. That callback, onResume
 * and onRefreshState all call reloadAll, which updates the title and refills the adapter. The
 * options menu opens ModifyPhoneFragment with -1 only while fewer than two phones exist. Otherwise
 * it shows a toast, and a missing AK_Object makes the fragment ask the activity to finish the
 * details view.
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

/**
 * Implements IFragmentRefreshable so the activity can trigger the same reload that model changes
 * cause.
 */
public class PhoneSettingsFragment extends Fragment implements IActivityCallback.IFragmentRefreshable {
    // Callback
    private IActivityCallback.IDetailsActivityCallback mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;

    /**
     * Null until onCreateView, and also null if the layout lacks items_list; reloadAll checks for
     * that.
     */
    private ListView m_phones_list;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an IDetailsActivityCallback host is accepted, because title updates and finish
        // requests go through that interface.
        if (!(context instanceof IActivityCallback.IDetailsActivityCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mActivityCallback = (IActivityCallback.IDetailsActivityCallback)context;
    }

    @Override
    public void onDetach() {
        // Restores the stub so later model callbacks cannot reach the detached activity.
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;
    }

    //==============================================================================================
    private ApplicationModel m_Model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PhoneSettingsFragment","Created");
        setHasOptionsMenu(true);
        m_Model = CreatorApplication.getModel();
        if (m_Model!=null) {
            // The anonymous callback reloads on any settings or state change; the stub base covers
            // the remaining callback methods.
            ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub() {
                @Override
                public void OnChangeSettingsOrStates() {
                    reloadAll();
                }
            };
            // Registered under "PhoneSettingsFragment" and removed in onDestroy with the same key.
            m_Model.add_AkObjectCallback("PhoneSettingsFragment", ak_obj_cb);
        }
    }

    public PhoneSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.phone_settings_fragment, container, false);

        // Set the adapter
        m_phones_list = (ListView) rootView.findViewById(R.id.items_list);
        if (m_phones_list != null) {
            PhonesAdapter adapter = new PhonesAdapter(getActivity());
            m_phones_list.setAdapter(adapter);

            m_phones_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                    // The object is re-read on each click, so if it has disappeared the details
                    // view is closed instead of a dialog being opened.
                    AK_Object ak_object = (m_Model!=null) ? m_Model.get_AK_Object():null;
                    if (ak_object==null) { mActivityCallback.onSelfDetailsFinish(); return; }
                    // The row position doubles as the phone index, matching the zero-based order
                    // in which setAll adds phones.
                    ModifyPhoneFragment dlg_frdg = ModifyPhoneFragment.newInstance(position);
                    dlg_frdg.show(getFragmentManager(), "PhoneSettingsFragment");
                }
            });

            m_phones_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                    AK_Object ak_object = (m_Model!=null) ? m_Model.get_AK_Object():null;
                    // Returns true so a long press is not also treated as a click.
                    if (ak_object==null) { mActivityCallback.onSelfDetailsFinish(); return true; }
                    DeletePhoneFragment dlg_frdg = DeletePhoneFragment.newInstance(position);
                    dlg_frdg.show(getFragmentManager(), "PhoneSettingsFragment");
                    return true;
                }
            });
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("PhoneSettingsFragment","onResume");

        // OnStopSignal is sent before each reload on resume, and again before the menu action and
        // in onDestroy.
        if (m_Model != null) { m_Model.OnStopSignal(); }
        reloadAll();
    }

    @Override
    public void onDestroy() {
        Log.d("PhoneSettingsFragment","Destroyed");
        if (m_Model != null) {
            // Unregisters the callback added in onCreate so the model stops calling reloadAll for
            // this fragment.
            m_Model.OnStopSignal();
            m_Model.rem_AkObjectCallback("PhoneSettingsFragment");
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar
        inflater.inflate(R.menu.phone_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret_val = false;
        // Only action_to_interface is handled here; other menu items go to the superclass.
        final int id = item.getItemId();

        if (id == R.id.action_to_interface) {
            if (m_Model != null) { m_Model.OnStopSignal(); }

            AK_Object ak_object = (m_Model!=null) ? m_Model.get_AK_Object():null;
            if (ak_object!=null) {
                // The add dialog is opened only while fewer than two phones exist. At two or more,
                // the toast is shown and no dialog appears.
                if (ak_object.get_PhoneCount()<2) {
                    ModifyPhoneFragment dlg_frdg = ModifyPhoneFragment.newInstance(-1);
                    dlg_frdg.show(getFragmentManager(), "PhoneSettingsFragment");
                } else Toast.makeText(getActivity(), "Количество телефонов не должно превышать 2-х", Toast.LENGTH_SHORT).show();
            } else mActivityCallback.onSelfDetailsFinish();

            // The action counts as handled in all three cases: dialog, toast or finish request.
            ret_val = true;
        } else ret_val = super.onOptionsItemSelected(item);

        return ret_val;
    }

    //==============================================================================================
    @Override
    public void onRefreshState() {
        Log.d("PhoneSettingsFragment","onRefreshAtate");
        reloadAll();
    }

    /**
     * The title is always set. The list is refilled only when both the object and the list view
     * exist, and a missing object triggers onSelfDetailsFinish.
     */
    private void reloadAll() {
        Log.d("PhoneSettingsFragment","reloadAll");

        AK_Object ak_object = (m_Model!=null) ? m_Model.get_AK_Object():null;
        // For an object the title joins number, name and the phone settings label with " - " and "
        // / ".
        String title = (ak_object==null) ? getResources().getString(R.string.titleMainSettings)
                 :(ak_object.get_AK_Number().toString() + " - "+ak_object.get_Name()
                +" / "+getResources().getString(R.string.phone_settings));
        mActivityCallback.onSetTitle(title);

        if (ak_object!=null) {
            if (m_phones_list != null) {
                ((PhonesAdapter) m_phones_list.getAdapter()).setAll(ak_object);
                ((PhonesAdapter) m_phones_list.getAdapter()).notifyDataSetChanged();
            }
        } else mActivityCallback.onSelfDetailsFinish();
    }

    //==============================================================================================
    private class PhonesAdapter extends ArrayAdapter<AK_Object.IPhoneRecord> {
        public PhonesAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_2);
        }

        /**
         * Each row shows the phone number on the first line and the chosen SIM sending mode on the
         * second.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        android.R.layout.simple_list_item_2, null);
            }

            // The element is assumed non-null, since it is used without a check; setAll adds
            // whatever get_Phone returns.
            AK_Object.IPhoneRecord elem = getItem(position);

            TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
            tv.setText(elem.get_PhoneNumber());
            tv.setPadding(48, 0, 0, 0);

            TextView stv = (TextView) convertView.findViewById(android.R.id.text2);
            String subtxt = getResources().getString(R.string.sendSIM)+" - ";
            // get_SendSIM is used directly as an index into the send_modes string array, so its
            // value must be between 0 and the array length minus one.
            subtxt += getResources().getStringArray(R.array.send_modes)[elem.get_SendSIM()];
            stv.setText(subtxt);
            // Padding is set on every call because recycled views keep earlier settings.
            stv.setPadding(48, 0, 0, 0);

            return convertView;
        }

        public void setAll(AK_Object ak_object) {
            // Clearing first keeps repeated reloads from duplicating rows; a null object leaves
            // the list empty.
            clear();
            if (ak_object!=null) {
                for (int i = 0; i < ak_object.get_PhoneCount(); ++i) {
                    add(ak_object.get_Phone(i));
                }
            }
        }
    }
}
