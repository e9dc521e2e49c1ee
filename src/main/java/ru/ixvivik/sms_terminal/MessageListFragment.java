/*
 * Shows the exchange log of the model's current AK object as a colored list and keeps it in step
 * with the model. onCreate registers a model callback under the key "MessageListFragment" that
 * calls reloadAll on settings or state changes and on each exchange event, and onDestroy removes
 * it under the same key. reloadAll copies every log record into the MessagesAdapter built in
 * onCreateView. If the model has no AK object, it asks the hosting activity to finish the details
 * screen instead. The options menu can wipe all records, after which the list is reloaded.
 */
package ru.ixvivik.sms_terminal;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.ixvivik.sms_terminal.model.AK_Message;
import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class MessageListFragment extends Fragment implements IActivityCallback.IFragmentRefreshable {

    // Required empty public constructor
    public MessageListFragment() {
    }

    /**
     * Null until onCreateView runs. reloadAll checks it because model callbacks registered in
     * onCreate can fire before the view exists.
     */
    private ListView m_message_list;

    private ApplicationModel m_Model;
    /**
     * Starts as the stub so reloadAll can call onSelfDetailsFinish even while detached; onDetach
     * restores it.
     */
    private IActivityCallback.IDetailsActivityCallback mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the details callback interface; attaching to any other activity
        // fails at once with IllegalStateException.
        if (! (context instanceof IActivityCallback.IDetailsActivityCallback)) {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MessageListFragment", "Created");
        setHasOptionsMenu(true);

        // May be null. Every later use of m_Model is guarded, and without a model no callback is
        // registered and the list stays empty.
        m_Model = CreatorApplication.getModel();

        if (m_Model != null) {
            ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub() {
                @Override
                public void OnChangeSettingsOrStates() {
                    reloadAll();
                }
                @Override
                public void OnNewExchangeEvent(AK_Object.LogRecord log_rec, boolean new_msg_signal) {
                    reloadAll();
                }
            };
            // The key must match the one passed to rem_AkObjectCallback in onDestroy, or the
            // callback would keep reloading a destroyed fragment.
            m_Model.add_AkObjectCallback("MessageListFragment", ak_obj_cb);
        }
    }

    /**
     * Renders one log record per row and reuses convertView when the list supplies one; the text
     * color comes from the record type.
     */
    private class MessagesAdapter extends ArrayAdapter<AK_Object.LogRecord> {
        public MessagesAdapter(Context context) {
            super(context, R.layout.message_list_item);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.message_list_item, null);
            }

            final AK_Object.LogRecord log_rec = getItem(position);
            if (log_rec != null) {

                AK_Object.LOG_RECORD_TYPE type = log_rec.m_Type;
                // Gray is the fallback for any type not matched below. An Error record whose
                // details equal OK ignoring case is green, and any other Error is dark red. Alarm
                // and Fire share red_main.
                int color = getColor(R.color.gray_dark);

                if (type == AK_Object.LOG_RECORD_TYPE.FaultAKNumber) {
                    color = getColor(R.color.fault_number);
                } else if (type == AK_Object.LOG_RECORD_TYPE.Command) {
                    color = getColor(R.color.black);
                } else if (type == AK_Object.LOG_RECORD_TYPE.Result) {
                    color = getColor(R.color.red_dark);
                } else if (type == AK_Object.LOG_RECORD_TYPE.Error) {
                    // "OK" in Latin or Cyrillic letters
                    if (("OK".equalsIgnoreCase(log_rec.m_Details)) ||
                        ("\u041e\u041a".equalsIgnoreCase(log_rec.m_Details)) ){
                        color = getColor(R.color.green_dark);
                    } else {
                        color = getColor(R.color.red_dark);
                    }
                } else if (type == AK_Object.LOG_RECORD_TYPE.Common) {
                    color = getColor(R.color.cyan_main);
                } else if (type == AK_Object.LOG_RECORD_TYPE.Faults) {
                    color = getColor(R.color.brown_dark);
                } else if (type == AK_Object.LOG_RECORD_TYPE.Guard) {
                    color = getColor(R.color.blue_gray);
                } else if (type == AK_Object.LOG_RECORD_TYPE.Alarm) {
                    color = getColor(R.color.red_main);
                } else if (type == AK_Object.LOG_RECORD_TYPE.Fire) {
                    color = getColor(R.color.red_main);
                }

                // Null timestamps, descriptions and details are shown as empty strings rather than
                // passed to setText.
                TextView ttv = (TextView) convertView.findViewById(R.id.time);
                String text = log_rec.m_TimeStamp;
                if (text == null) text = "";
                ttv.setText(text);

                TextView ctv = (TextView) convertView.findViewById(R.id.channel);

                // Net records show one label. Sms records show the main phone label for
                // sub-channel 0 and the backup phone label for 1, and any other channel clears the
                // text.
                if (log_rec.m_Channel == AK_Message.CHANNEL.Net) {
                    ctv.setText(R.string.exchange_old);
                } else
                if (log_rec.m_Channel == AK_Message.CHANNEL.Sms) {

                    int subchnl = log_rec.m_SubChannel;
                    if (subchnl == 0) {
                        ctv.setText(R.string.main_phone);
                    } else if (subchnl == 1) {
                        ctv.setText(R.string.backup_phone);
                    }
                } else {
                    ctv.setText("");
                }


                TextView tv = (TextView) convertView.findViewById(R.id.description);
                text = log_rec.m_Description;
                if (text == null) text = "";

                // Description and details both take the type color, so a Command row, for example,
                // shows both lines in black.
                tv.setTextColor(color);
                tv.setText(text);

                TextView dtv = (TextView) convertView.findViewById(android.support.v7.appcompat.R.id.text2);
                text = log_rec.m_Details;
                if (text == null) text = "";

                dtv.setTextColor(color);
                dtv.setText(text);
            }

            convertView.setClickable(true);

            return convertView;
        }

        /**
         * Replaces the adapter contents with records 0..count-1 in the object's own order; a null
         * object just leaves the list empty.
         */
        public void setAll(AK_Object ak_object) {
            clear();
            if (ak_object != null) {
                for (int i=0; i<ak_object.get_LogRecordCount(); i++) {
                    add(ak_object.get_LogRecord(i));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter starts empty here, and data arrives only through reloadAll, first from
        // onResume.
        View rootView = inflater.inflate(R.layout.fragment_message_list, container, false);

        m_message_list = (ListView) rootView.findViewById(R.id.message_list);

        if (m_message_list != null) {
            MessagesAdapter adapter = new MessagesAdapter(getActivity());
            m_message_list.setAdapter(adapter);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MessageListFragment", "onResume");
        if (m_Model != null) m_Model.OnStopSignal();
        reloadAll();
    }

    @Override
    public void onDestroy() {
        Log.d("MessageListFragment", "Destroyed");
        if (m_Model != null) {
            m_Model.OnStopSignal();
            // Resets the object's new-message flag when this screen is destroyed.
            AK_Object ak_object = m_Model.get_AK_Object();
            if ((ak_object != null) && (ak_object.is_New_Massage_Signal())) {
                ak_object.clr_New_Massage_Signal();
            }

            m_Model.rem_AkObjectCallback("MessageListFragment");
       }

        super.onDestroy();
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_message_list_fragment, menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch(item.getItemId()) {
            // Clears the log only when an AK object exists; without one the item is still reported
            // as handled, because result stays true.
            case R.id.message_list_clear:
                if (m_Model != null) m_Model.OnStopSignal();
                AK_Object object = (m_Model != null) ? m_Model.get_AK_Object() : null;
                if (object != null) {
                    object.rem_LogRecordsAll();
                    reloadAll();
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onRefreshState() {
        Log.d("MessageListFragment", "onRefreshAtate");

        reloadAll();
    }

    /**
     * Called from the model callbacks, onResume, onRefreshState and after clearing. With no AK
     * object, the activity is told to close the details view instead of showing an empty list.
     */
    private void reloadAll() {
        Log.d("MessageListFragment", "reloadAll");

        AK_Object ak_object = (m_Model != null) ? m_Model.get_AK_Object() : null;

        if (ak_object != null) {
           if (m_message_list != null) {
                ((MessagesAdapter) m_message_list.getAdapter()).setAll(ak_object);
                ((MessagesAdapter) m_message_list.getAdapter()).notifyDataSetChanged();
           }
        } else {
            mActivityCallback.onSelfDetailsFinish();
        }
    }

    /**
     * Resources.getColor(int, Theme) exists from API 23 (M), and older devices use the
     * single-argument form. The null theme resolves the plain color value.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public int getColor(int id_color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getResources().getColor(id_color, null);
        } else {
            return getResources().getColor(id_color);
        }
    }
}
