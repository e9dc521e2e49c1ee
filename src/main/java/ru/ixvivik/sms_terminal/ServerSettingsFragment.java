/*
 * Shows the server settings as a list of two-line rows, each with a title from serv_settings_array
 * and the current value read from the shared ApplicationModel. Positions 0 to 2 are the address,
 * the port and the enable flag, and tapping one opens the matching edit dialog. Only the enable
 * dialog reports back, through onActivityResult with request code 2, which writes the flag into
 * the model. A model callback registered in onCreate and removed in onDestroy makes any model
 * change redraw the rows through reloadAll. When there is no model, taps and reloads ask the host
 * to close the details instead.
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

import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class ServerSettingsFragment extends Fragment implements IActivityCallback.IFragmentRefreshable
{
    //Лист строк
    private ListView m_list;

    private ApplicationModel m_Model;

    /**
     * Holds the shared stub whenever the fragment is not attached, so calls through this field
     * never hit a null reference.
     */
    private IActivityCallback.IDetailsActivityCallback mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Both SettingsActivity and SettingsExpanderActivity implement this interface, so the
        // fragment works in the tablet details pane and in the phone expander.
        if (!(context instanceof IActivityCallback.IDetailsActivityCallback))
        {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mActivityCallback = (IActivityCallback.IDetailsActivityCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("ServerSettingsFragment", "Created");

        // The model may be null, and every later use checks it before touching it.
        m_Model = CreatorApplication.getModel();
        if (m_Model != null)
        {
            ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub()
            {
                @Override
                public void OnChangeSettingsOrStates()
                {
                    reloadAll();
                }
            };

            // The key must match the one passed to rem_AkObjectCallback in onDestroy, or the
            // callback would outlive the fragment and keep calling reloadAll.
            m_Model.add_AkObjectCallback("ServerSettingsFragment", ak_obj_cb);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_settings_pane, container, false);

        m_list = (ListView) rootView.findViewById(R.id.listSettingsPane);
        if (m_list != null)
        {
            // The order of titles in the array must match the position numbers used in onItemClick
            // and in the adapter's getView.
            ServerAdapter adapter = new ServerAdapter(getActivity(), getResources().getStringArray(R.array.serv_settings_array));
            m_list.setAdapter(adapter);

            m_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, final View itemClicked, int position, long id)
                {
                    if (m_Model != null)
                    {
                        switch (position)
                        {
                            // The address and port dialogs get no target fragment, so their
                            // results are not routed back here.
                            case 0:
                            {
                                ModifyServerAddrFragment dlg_frdg = ModifyServerAddrFragment.newInstance();
                                dlg_frdg.show(getFragmentManager(), "ServerSettingsFragment");
                            }
                            break;
                            case 1:
                            {
                                ModifyServerPortFragment dlg_frdg = ModifyServerPortFragment.newInstance();
                                dlg_frdg.show(getFragmentManager(), "ServerSettingsFragment");
                            }
                            break;
                            case 2:
                            {
                                // The dialog starts from the current flag, and the target with
                                // request code 2 routes its result to this fragment's
                                // onActivityResult.
                                ModifyEnableFragment dlg_frdg = ModifyEnableFragment.newInstance(m_Model.is_ServerEnable());
                                dlg_frdg.setTargetFragment(ServerSettingsFragment.this, 2);
                                dlg_frdg.show(getFragmentManager(), "ServerSettingsFragment");
                            }
                            break;
                        }
                    }
                    else
                    {
                        // On a tablet this removes the details fragment from frameDetails; in the
                        // phone expander it finishes that activity.
                        mActivityCallback.onSelfDetailsFinish();
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Code 2 is the request code given to setTargetFragment for the enable dialog; other codes
        // and non-OK results are ignored.
        if (requestCode == 2)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Log.d("ServerSettingsFragment", "onActivityResult:Ok");
                if (m_Model != null)
                {
                    // If the extra is absent, the flag is read as false and the server is switched
                    // off.
                    boolean enable = data.getBooleanExtra("ru.ixvivik.sms_terminal.net_enable", false);
                    m_Model.set_ServerEnable(enable);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d("ServerSettingsFragment", "onResume");

        if (m_Model != null)
            m_Model.OnStopSignal();

        // Runs on every resume so values changed while the fragment was hidden show up.
        reloadAll();
    }

    @Override
    public void onDestroy()
    {
        Log.d("ServerSettingsFragment", "Destroyed");
        if (m_Model != null)
        {
            m_Model.OnStopSignal();
            m_Model.rem_AkObjectCallback("ServerSettingsFragment");
        }

        super.onDestroy();
    }

    @Override
    public void onRefreshState()
    {
        // Only logs here, so a refresh from the host's onAllRefresh redraws nothing in this pane.
        Log.d("ServerSettingsFragment","onRefreshAtate");
    }

    /**
     * Redraws by notifying the adapter, which makes the ListView call getView again and read fresh
     * values from the model. Before onCreateView has run, m_list is null and nothing is redrawn.
     */
    private void reloadAll()
    {
        Log.d("ServerSettingsFragment","reloadAll");
        if (m_Model != null)
        {
            if (m_list != null)
            {
                ((ServerAdapter) m_list.getAdapter()).notifyDataSetChanged();
            }
        }
        else
            mActivityCallback.onSelfDetailsFinish();
    }

    /**
     * Rows use the two-line platform layout: text1 holds the title and text2 the current value.
     */
    private class ServerAdapter extends ArrayAdapter<String>
    {

        public ServerAdapter(Context context, String[] items)
        {
            super(context, android.R.layout.simple_list_item_2, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = null;
            // Given the item Position to be inflated
            String elem = getItem(position);

            // Check for Recycled View
            if(convertView == null)
            {
                // Inflate the View
                view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, null);
            }
            else
            {
                // A recycled row is reused as is; every field is set again below, so no old value
                // survives.
                view = convertView;
            }

            TextView tv = (TextView)view.findViewById(android.R.id.text1);
            tv.setPadding(48, 0, 0, 0);
            tv.setText(elem);

            TextView stv = (TextView)view.findViewById(android.R.id.text2);
            stv.setPadding(48, 0, 0, 0);
            if (m_Model != null)
            {
                switch (position)
                {
                    case 0:
                    {
                        stv.setText(String.valueOf(m_Model.get_ServerAddr()));
                    }
                    break;
                    case 1:
                    {
                        stv.setText(String.valueOf(m_Model.get_ServerPort()));
                    }
                    break;
                    case 2:
                    {
                        // The text is set from a string resource id, showing the on or off label.
                        stv.setText(m_Model.is_ServerEnable() ? R.string.frag_serv__txt_on : R.string.frag_serv__txt_off);
                    }
                    break;
                    default:
                    {
                        stv.setText("");
                    }
                    break;
                }
            }

            // The enable row is greyed out while the server address is empty; for example, with
            // address "" position 2 is disabled and positions 0 and 1 stay enabled.
            boolean enabled = true;
            if (position == 2)
            {
                if (m_Model.get_ServerAddr().isEmpty())
                {
                    enabled = false;
                }
            }

            tv.setEnabled(enabled);
            stv.setEnabled(enabled);
            // A clickable row view takes the touch itself, so the ListView's item click listener
            // does not fire for a disabled row and the enable dialog cannot open.
            view.setClickable(enabled ? false : true);

            return view;
        }
    }
}
