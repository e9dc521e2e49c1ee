/*
 * Settings screen for the relay controls of the shared AK_Object. A tap opens
 * ModifyReleControlFragment for that position, a long press opens DeleteReleControlFragment, and
 * the action_plus menu item opens ModifyReleControlFragment with -1. Only settings or state
 * changes from the model trigger a redraw. reloadAll first sets the activity title and then
 * refills the list, or closes the screen when the model has no object. The same TAG keys the model
 * callback, the log and the dialogs.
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

//**********************************************************
public class ReleSettingsFragment extends Fragment//fragment
                                  implements IActivityCallback.IFragmentRefreshable
{
    private static final String TAG = "ReleSettingsFragment";

    private ApplicationModel m_Model;
    private ListView m_items_list;

    /**
     * Holds the host activity from onAttach until onDetach and the stub otherwise. reloadAll
     * always calls onSetTitle on it, so it must never be null.
     */
    private IActivityCallback.IDetailsActivityCallback mActivityCallback
            = IActivityCallback.DetailsActivityCallbackStub;

    public ReleSettingsFragment()
    {
        super();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (!(context instanceof IActivityCallback.IDetailsActivityCallback))
        {
            throw new IllegalStateException(//only someone forgot
                    "Activity must implement fragment's callbacks.");
        }

        mActivityCallback = (IActivityCallback.IDetailsActivityCallback)context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Created");
        // Needed so the system calls onCreateOptionsMenu and routes menu selections to this
        // fragment.
        setHasOptionsMenu(true);

        m_Model = CreatorApplication.getModel();
        if (m_Model != null)
        {
            // Only settings or state changes are overridden here. Exchange events keep the stub's
            // behaviour, so they do not redraw this list.
            ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub()
            {
                @Override
                public void OnChangeSettingsOrStates()
                {
                    reloadAll();
                }
            };
            m_Model.add_AkObjectCallback(TAG, ak_obj_cb);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View root_view  = inflater.inflate(R.layout.list_item_settings, container, false);

        m_items_list = (ListView)root_view.findViewById(R.id.items_list);
        if (m_items_list != null)
        {
            ReleControlAdapter adapter = new ReleControlAdapter(getActivity());

            m_items_list.setAdapter(adapter);
            m_items_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemClicked, int pos, long id)
                {
                    // Unlike the relay control screen, a tap here does not send the stop signal
                    // before opening the dialog.
                    AK_Object ak_object = null;
                    if (m_Model != null) ak_object = m_Model.get_AK_Object();

                    if (ak_object != null)
                    {
                        // pos matches the object's control index because setAll fills the adapter
                        // in index order.
                        ModifyReleControlFragment dlg_frdg = ModifyReleControlFragment.newInstance(pos);
                        dlg_frdg.show(getFragmentManager(), TAG);
                    }
                    else
                    {
                        mActivityCallback.onSelfDetailsFinish();
                    }
                }
            });

            // A long press offers deletion of the control at the pressed position.
            m_items_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View itemClicked, int pos, long id)
                {
                    AK_Object ak_object = null;
                    if (m_Model != null) ak_object = m_Model.get_AK_Object();

                    if (ak_object != null)
                    {
                        DeleteReleControlFragment dlg_frdg = DeleteReleControlFragment.newInstance(pos);
                        dlg_frdg.show(getFragmentManager(), TAG);
                    }
                    else
                    {
                        mActivityCallback.onSelfDetailsFinish();
                    }
                    // Returns true even when the screen is closing, so the long press counts as
                    // handled and no normal click follows it.
                    return true;
                }
            });
        }

        return root_view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");

        if (m_Model != null)
        {
            m_Model.OnStopSignal();
        }
        reloadAll();
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "Destroyed");

        if (m_Model != null)
        {
            m_Model.OnStopSignal();
            m_Model.rem_AkObjectCallback(TAG);
        }

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds refresh_menu's items after the base class, and the action_plus item is handled
        // below.
        inflater.inflate(R.menu.refresh_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only action_plus is handled here; every other item goes to the base class.
        if (item.getItemId() == R.id.action_plus)
        {
            if (m_Model != null)
            {
                m_Model.OnStopSignal();
            }

            AK_Object ak_object = null;
            if (m_Model != null) ak_object = m_Model.get_AK_Object();

            if (ak_object != null)
            {
                // Passes -1 instead of a list position, which opens the modify dialog without
                // pointing at any existing row.
                ModifyReleControlFragment dlg_frdg = ModifyReleControlFragment.newInstance(-1);
                dlg_frdg.show(getFragmentManager(), TAG);
            }
            else
            {
                mActivityCallback.onSelfDetailsFinish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Implements IFragmentRefreshable
     */
    @Override
    public void onRefreshState()
    {
        Log.d(TAG, "onRefreshAtate");
        reloadAll();
    }

    private void reloadAll()
    {
        Log.d(TAG, "reloadAll");

        AK_Object ak_object = null;
        if (m_Model != null) ak_object = m_Model.get_AK_Object();

        // Without an object the title is a fixed string. With one it is built as number, name and
        // a label; for example number 12 and name "Home" give "12 - Home / " followed by the
        // label.
        String title;
        if (ak_object==null)
        {
            title = getResources().getString(R.string.modify_rele_control_title);
        }
        else
        {
            title = ak_object.get_AK_Number().toString()
                    + " - " + ak_object.get_Name()
                    + " / " + getResources().getString(R.string.phones_letter_title);
        }
        // The title is set before the object check, so it is updated even on the path that then
        // closes the screen.
        mActivityCallback.onSetTitle(title);

        if (ak_object != null)
        {
            if (m_items_list != null)
            {
                ((ReleControlAdapter)m_items_list.getAdapter()).setAll(ak_object);
                ((ReleControlAdapter)m_items_list.getAdapter()).notifyDataSetChanged();
            }
        }
        else
        {
            mActivityCallback.onSelfDetailsFinish();
        }
    }

    //==================================================
    private class ReleControlAdapter extends ArrayAdapter<AK_Object.IAkReleControl>
    {
        /**
         * Uses the platform two-line layout, whose text1 and text2 views getView fills.
         */
        public ReleControlAdapter(Context context)
        {
            super(context, android.R.layout.simple_list_item_2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row when one is given and inflates the platform layout only when
            // convertView is null.
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);
            }

            String elem_txt = "";
            String elem_subtxt = "";

            // Reads only the adapter's own item, with no object lookup, so a row shows exactly
            // what setAll copied in.
            AK_Object.IAkReleControl rc  = getItem(position);
            if (rc != null)
            {
                elem_txt = rc.get_Name();
                elem_subtxt = getResources().getString(R.string.controlrel_default_release)
                        + ":" + String.valueOf(rc.get_ReleNumber());
            }

            TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
            // Indents both lines by 48 pixels, since setPadding takes raw pixels rather than dp.
            tv.setPadding(48,0,0,0);
            tv.setText(elem_txt);

            TextView stv = (TextView)convertView.findViewById(android.R.id.text2);
            stv.setPadding(48,0,0,0);
            stv.setText(elem_subtxt);

            return convertView;
        }

        /**
         * Clears the adapter and then copies controls 0 to count-1 in order, keeping adapter
         * positions equal to the object's control indices for the tap and long-press dialogs. A
         * null object or a count of zero leaves the list empty.
         */
        public void setAll(AK_Object ak_object)
        {
            this.clear();
            if (ak_object != null)
            {
                int size = ak_object.get_ReleControlCount();
                for (int i = 0; i < size; i++)
                {
                    this.add(ak_object.get_ReleControl(i));
                }
            }
        }
    }
    //==================================================
}
