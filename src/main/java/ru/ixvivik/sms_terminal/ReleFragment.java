/*
 * Lists the relay controls of the shared AK_Object, and a tap on a row opens a ControlReleFragment
 * dialog for that row's position. It uses the same lifecycle as the other detail fragments: the
 * host is checked in onAttach, a model callback is added in onCreate under TAG and removed in
 * onDestroy, and the stop signal is sent on resume and destroy. reloadAll refills the adapter from
 * the object and sets the list's enabled flag from is_Ready. The adapter's getView reads the
 * parent's enabled flag, so every row follows the list. When the model has no object, the activity
 * is asked to close the screen.
 */
package ru.ixvivik.sms_terminal;

import android.content.Context;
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

//**********************************************************
public class ReleFragment extends Fragment//fragment
                          implements IActivityCallback.IFragmentRefreshable
{
    /**
     * Used as the log tag, as the model callback key and as the tag of the dialog shown on a row
     * click.
     */
    private static final String TAG = "ReleFragment";

    private ApplicationModel m_Model;
    private ListView m_items_list;

    /**
     * Kept non-null by starting as the stub and falling back to it in onDetach.
     */
    private IActivityCallback.IDetailsActivityCallback mActivityCallback
            = IActivityCallback.DetailsActivityCallbackStub;

    public ReleFragment()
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

                @Override
                public void OnNewExchangeEvent(
                        AK_Object.LogRecord log_rec, boolean new_msg_signal)
                {
                    reloadAll();
                }
            };
            // Removed by the same TAG in onDestroy.
            m_Model.add_AkObjectCallback(TAG, ak_obj_cb);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The list_item_control layout must contain a ListView with id items_list; if it is
        // missing, no adapter or click handler is set.
        final View root_view  = inflater.inflate(R.layout.list_item_control, container, false);

        m_items_list = (ListView)root_view.findViewById(R.id.items_list);
        if (m_items_list != null)
        {
            // The adapter starts empty and is filled by reloadAll, which runs first in onResume.
            ReleControlAdapter adapter = new ReleControlAdapter(getActivity());

            m_items_list.setAdapter(adapter);
            m_items_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemClicked, int pos, long id)
                {
                    // The stop signal is sent before the object check, so it goes out even if the
                    // screen then closes.
                    if (m_Model != null)
                    {
                        m_Model.OnStopSignal();
                    }

                    AK_Object ak_object = null;
                    if (m_Model != null) ak_object = m_Model.get_AK_Object();

                    if (ak_object != null)
                    {
                        // pos is a list position, and it equals the object's relay-control index
                        // because setAll copies the controls in index order.
                        ControlReleFragment dlg_frdg = ControlReleFragment.newInstance(pos);
                        dlg_frdg.show(getFragmentManager(), TAG);
                    }
                    else
                    {
                        // With no object there is nothing to control, so the details screen is
                        // closed.
                        mActivityCallback.onSelfDetailsFinish();
                    }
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
            // Resuming stops any running signal and then rebuilds the list from the current
            // object.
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
            // Unsubscribes so model events no longer call reloadAll once the fragment is gone.
            m_Model.rem_AkObjectCallback(TAG);
        }

        super.onDestroy();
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

        if (ak_object != null)
        {
            // Logs the readiness flag that decides the list's enabled state below.
            Log.d(TAG, "ak_object.is_Ready()=" + String.valueOf(ak_object.is_Ready()));

            if (m_items_list != null)
            {
                // The enabled flag set here is read by getView through parent.isEnabled().
                // Refilling and notifying after it makes every row rebind with the new state.
                if (ak_object.is_Ready())
                {
                    m_items_list.setEnabled(true);
                    m_items_list.setClickable(false);
                }
                else
                {
                    m_items_list.setEnabled(false);
                    m_items_list.setClickable(true);
                }

                ((ReleControlAdapter)m_items_list.getAdapter()).setAll(ak_object);
                ((ReleControlAdapter)m_items_list.getAdapter()).notifyDataSetChanged();
            }

        }
        else
        {
            // Closes the details screen when the model no longer has an object.
            mActivityCallback.onSelfDetailsFinish();
        }
    }

    //==================================================
    private class ReleControlAdapter extends ArrayAdapter<AK_Object.IAkReleControl>
    {
        /**
         * Rows are drawn by the getView override, which inflates controlrel_itemlist_item itself.
         */
        public ReleControlAdapter(Context context)
        {
            super(context, R.layout.controlrel_itemlist_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row when one is given and inflates a new one only when convertView
            // is null.
            if (convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.controlrel_itemlist_item, null);
            }

            AK_Object ak_object = null;
            if (m_Model != null) ak_object = m_Model.get_AK_Object();

            // The on/off state is read from the object at this position rather than from getItem,
            // so it reflects the object's current relay state. The position >= 0 check keeps a
            // negative index away from get_ReleControl.
            boolean is_on = false;
            if (ak_object != null && position >= 0)
                 is_on = ak_object.get_ReleControl(position).get_ReleState().is_On();

            // Title and subtitle stay empty when there is no object or no item. For relay number 3
            // the subtitle is the default-release label followed by ":3".
            String elem_txt = "";
            String elem_subtxt = "";
            if (ak_object != null)
            {
                AK_Object.IAkReleControl rc  = getItem(position);
                if (rc != null)
                {
                    elem_txt = rc.get_Name();
                    elem_subtxt = getResources().getString(R.string.controlrel_default_release)
                                    + ":" + String.valueOf(rc.get_ReleNumber());
                }
            }

            TextView htv = (TextView)convertView.findViewById(R.id.controlrel_itemlist_img_state);
            // Shows the on or off icon as a left drawable with no others, depending on is_on.
            htv.setCompoundDrawablesWithIntrinsicBounds(
                    is_on ? R.drawable.ic_on : R.drawable.ic_off, 0, 0, 0);
            // Each text view copies the list's enabled state, so the whole row greys out together
            // when the object is not ready.
            htv.setEnabled(parent.isEnabled());

            TextView tv = (TextView)convertView.findViewById(R.id.controlrel_itemlist_text_title);
            tv.setText(elem_txt);
            tv.setEnabled(parent.isEnabled());

            TextView stv = (TextView)convertView.findViewById(R.id.text2);
            stv.setText(elem_subtxt);
            stv.setEnabled(parent.isEnabled());

            return convertView;
        }

        /**
         * Clears the adapter and then adds controls 0 to count-1 in order, so adapter position i
         * matches get_ReleControl(i). The icon lookup in getView and the dialog index both rely on
         * this. With a null object or a count of zero, the list ends up empty.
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
