/*
 * Shows the main settings menu as two lists, user settings and settings of the current object, and
 * opens the detail screen picked by a tap through the host's onDetailsStart. The two lists share
 * one position space: object rows are numbered after the user rows, so one value,
 * mActivatedPosition, tracks the single checked row across both lists. The fragment is retained
 * across activity recreation, registers a model callback once in onCreate and removes it in
 * onDestroy. Each reload sets the window title from the current object and redraws both lists so
 * enabled states follow the model.
 */
package ru.ixvivik.sms_terminal;

import android.content.Context;
import android.content.pm.PackageManager;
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

public class SettingsFragment extends Fragment implements IActivityCallback.IFragmentRefreshable
{
    //Списки
    private ListView m_user_settings_list;
    private ListView m_object_settings_list;

    //ИД активированной позиции
    private int mActivatedPosition = ListView.INVALID_POSITION;

    //Признак того что можно звонить
    private boolean m_use_phone;

    private ApplicationModel m_Model;

    /**
     * Holds the shared stub while detached, so calls through this field never hit a null
     * reference.
     */
    private IActivityCallback.IMainActivityCallback mActivityCallback = IActivityCallback.MainActivityCallbackStub;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Only SettingsActivity implements IMainActivityCallback among these classes, so this
        // fragment cannot sit in the expander activity.
        if (!(context instanceof IActivityCallback.IMainActivityCallback))
        {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mActivityCallback = (IActivityCallback.IMainActivityCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivityCallback = IActivityCallback.MainActivityCallbackStub;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("SettingsFragment", "Created");

        //Фрагмент будет зависим от активити и переживет перезагрузку активити
        //(например при смене ориентации))
        //НЕ ИСПОЛЬЗОВАТЬ В УСЛОВИЯХ "ЖРУЩЕЙ ПАМЯТЬ"
        setRetainInstance(true);

        // Read after onAttach, so getContext returns the host activity here.
        m_use_phone = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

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

            // The key must match the one removed in onDestroy.
            m_Model.add_AkObjectCallback("SettingsFragment", ak_obj_cb);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("SettingsFragment","Created View");
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        m_user_settings_list = (ListView) rootView.findViewById(R.id.listUserSettings);
        if (m_user_settings_list != null)
        {
            m_user_settings_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            UserSettingsAdapter adapter = new UserSettingsAdapter(getActivity(), getResources().getStringArray(R.array.user_settings_array));
            m_user_settings_list.setAdapter(adapter);

            m_user_settings_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, final View itemClicked, int position, long id)
                {
                    onSelectItem(position);
                }
            });
        }

        m_object_settings_list = (ListView) rootView.findViewById(R.id.listObjectSettings);
        if (m_object_settings_list != null)
        {
            m_object_settings_list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            ObjectSettingsAdapter adapter = new ObjectSettingsAdapter(getActivity(), getResources().getStringArray(R.array.obj_settings_array));
            m_object_settings_list.setAdapter(adapter);

            m_object_settings_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, final View itemClicked, int position, long id)
                {
                    // Shifts the tap into the combined numbering; for example, with 4 user rows,
                    // object row 1 becomes position 5.
                    int not_position = m_user_settings_list.getCount() + position;
                    onSelectItem(not_position);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d("SettingsFragment", "onResume");

        if (m_Model != null)
            m_Model.OnStopSignal();

        reloadAll();
    }

    @Override
    public void onDestroy()
    {
        Log.d("SettingsFragment", "Destroyed");
        if (m_Model != null)
        {
            m_Model.OnStopSignal();
            m_Model.rem_AkObjectCallback("SettingsFragment");
        }

        super.onDestroy();
    }

    @Override
    public void onRefreshState()
    {
        Log.d("SettingsFragment","onRefreshState");
        reloadAll();
    }

    public void onSelectItem(int position)
    {
        // Positions below this count belong to the user list, and the rest belong to the object
        // list.
        int obj_list_beg_pos = m_user_settings_list.getCount();

        // A different row clears the old check first, in whichever list it sits; with 4 user rows,
        // an old position 5 unchecks object row 1. Tapping the same row again keeps the check and
        // opens the details again.
        if (mActivatedPosition >= 0 && mActivatedPosition != position)
        {
            if (mActivatedPosition < obj_list_beg_pos)
                m_user_settings_list.setItemChecked(mActivatedPosition, false);
            else
                m_object_settings_list.setItemChecked(mActivatedPosition - obj_list_beg_pos, false);
            mActivatedPosition = ListView.INVALID_POSITION;
        }
        // A negative position only clears the current check and opens nothing.
        if (position >= 0)
        {
            boolean good = false;

            if (position < obj_list_beg_pos)
            {
                // User rows 0 to 3 need only a model; other user positions open nothing and set no
                // check.
                if (m_Model != null)
                {
                    if (position == 0)
                    {
                        mActivityCallback.onDetailsStart(R.layout.fragment_sound_settings, null);
                        good = true;
                    }
                    else if (position == 1)
                    {
                        mActivityCallback.onDetailsStart(R.layout.fragment_objects_settings, null);
                        good = true;
                    }
                    else if (position == 2)
                    {
                        mActivityCallback.onDetailsStart(R.layout.fragment_authorize_settings, null);
                        good = true;
                    }
                    else if (position == 3)
                    {
                        mActivityCallback.onDetailsStart(R.layout.fragment_settings_pane, null);
                        good = true;
                    }
                }
                // The new row is checked only if a detail screen was requested, so a disabled or
                // unmapped row never looks selected.
                if (good && mActivatedPosition != position)
                {
                    m_user_settings_list.setItemChecked(position, true);
                    mActivatedPosition = position;
                }
            }
            else
            {
                int obj_position = position - obj_list_beg_pos;

                // Object rows also need a current object, which matches the enabled state the
                // object adapter shows.
                if (m_Model != null && m_Model.get_AK_Object() != null)
                {
                    if (obj_position == 0)
                    {
                        mActivityCallback.onDetailsStart(R.layout.fragment_common_settings, null);
                        good = true;
                    }
                    else if (obj_position == 1)
                    {
                        mActivityCallback.onDetailsStart(R.layout.fragment_phone_settings, null);
                        good = true;
                    }
                    else if (obj_position == 2)
                    {
                        mActivityCallback.onDetailsStart(R.layout.fragment_parts_group_settings, null);
                        good = true;
                    }
                    else if (obj_position == 3)
                    {
                        mActivityCallback.onDetailsStart(R.layout.fragment_rele_settings, null);
                        good = true;
                    }
                }
                if (good && mActivatedPosition != position)
                {
                    m_object_settings_list.setItemChecked(obj_position, true);
                    mActivatedPosition = position;
                }
            }
        }

        ((UserSettingsAdapter) m_user_settings_list.getAdapter()).notifyDataSetChanged();
        ((ObjectSettingsAdapter) m_object_settings_list.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Builds the title from the current object, for example "<number> - <name> / <settings
     * label>", or uses the plain settings title when there is no object. It then redraws both
     * lists, so row enabled states follow the model.
     */
    private void reloadAll()
    {
        Log.d("SettingsFragment","reloadAll");
        AK_Object ak_object = null;
        if (m_Model != null)
        {
            ak_object = m_Model.get_AK_Object();
        }

        String title = ak_object == null ? getResources().getString(R.string.title_activity_settings) :
                ak_object.get_AK_Number().toString() + " - " + ak_object.get_Name() + " / " + getResources().getString(R.string.settings);
        mActivityCallback.onSetTitle(title);
        ((UserSettingsAdapter) m_user_settings_list.getAdapter()).notifyDataSetChanged();
        ((ObjectSettingsAdapter) m_object_settings_list.getAdapter()).notifyDataSetChanged();
    }

    private class UserSettingsAdapter extends ArrayAdapter<String>
    {
        public UserSettingsAdapter(Context context, String[] items)
        {
            // Rows use the app's own submenu layout, and getView looks its text up as
            // android.R.id.text1.
            super(context, R.layout.list_submenu_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            String elem = getItem(position);
            if(convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_submenu_item, null);
            }

            // User rows stay enabled while a model exists and need no current object.
            boolean en = m_Model != null;

            TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
            tv.setText(elem);
            tv.setPadding(48, 0, 0, 0);
            tv.setEnabled(en);
            // A disabled row is made clickable so it takes the tap itself and the list's item
            // click listener does not fire.
            tv.setClickable(en ? false : true);

            return convertView;
        }
    }

    private class ObjectSettingsAdapter extends ArrayAdapter<String>
    {
        public ObjectSettingsAdapter(Context context, String[] items)
        {
            super(context, R.layout.list_submenu_item, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            String elem = getItem(position);
            if(convertView == null)
            {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_submenu_item, null);
            }

            // Object rows need both a model and a current object to be enabled.
            boolean en = m_Model != null && m_Model.get_AK_Object() != null;

            //Если телефон запрещен - то запрещаем изменение настроек вызовов
            if (!m_use_phone && position == 1)
                en = false;

            TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
            tv.setText(elem);
            tv.setPadding(48, 0, 0, 0);
            tv.setEnabled(en);
            // A clickable disabled row takes the tap, so onSelectItem is not reached for it,
            // including the calls row on a device without telephony.
            tv.setClickable(en ? false : true);

            return convertView;
        }
    }
}
