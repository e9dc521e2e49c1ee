/*
 * Lists the current object's part groups for arming control, headed by an extra "all parts" row,
 * and opens a ControlArmFragment dialog for the tapped row. PartsGroupAdapter is filled from the
 * model by reloadAll. reloadAll runs on resume, on a host refresh, and on both model callbacks:
 * settings or state changes, and new exchange events. Each row shows an armed or disarmed icon,
 * the group name and the part numbers in the group's mask. The list is enabled only while the
 * object reports ready, and a missing object makes the host finish the details screen.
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

public class ArmFragment extends Fragment implements IActivityCallback.IFragmentRefreshable {
    private IActivityCallback.IDetailsActivityCallback   mActivityCallback =
            IActivityCallback.DetailsActivityCallbackStub;

    private ApplicationModel m_Model;

    /**
     * Null until onCreateView runs; reloadAll checks it because model callbacks registered in
     * onCreate can arrive earlier.
     */
    private ListView        m_items_list;

    @Override
    public void onAttach(Context context) {
        // Always call the superclass so it can save a reference to the activity.
        super.onAttach(context);
        if (!(context instanceof IActivityCallback.IDetailsActivityCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        this.mActivityCallback = (IActivityCallback.IDetailsActivityCallback)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ArmFragment", "Created");

        this.m_Model = CreatorApplication.getModel();
        if (m_Model != null) {
            ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub() {
                @Override
                public void OnChangeSettingsOrStates() {
                    reloadAll();
                }

                @Override
                public void    OnNewExchangeEvent(AK_Object.LogRecord log_rec, boolean new_msg_signal) {
                    reloadAll();
                }
            };

            // Removed in onDestroy under the same key, so the two strings must match.
            this.m_Model.add_AkObjectCallback("ArmFragment", ak_obj_cb);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;

        rootView = inflater.inflate(R.layout.fragment_arm, container, false);
        this.m_items_list = (ListView)rootView.findViewById(R.id.arm_items_list);
        if (this.m_items_list != null) {
            // The adapter starts empty; items arrive only through setAll in reloadAll, which
            // onResume also triggers once the view exists.
            PartsGroupAdapter   adapter = new PartsGroupAdapter(getActivity());

            this.m_items_list.setAdapter(adapter);
            this.m_items_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View itemClicked,
                                        int position, long id)
                {
                    if (m_Model != null) {
                        // OnStopSignal is called on every tap, before the model is queried and the
                        // dialog is opened.
                        m_Model.OnStopSignal();
                    }

                    AK_Object ak_object = null;
                    if (m_Model != null) {
                        ak_object = m_Model.get_AK_Object();
                    }

                    if (ak_object != null) {
                        // Position 0 is the "all parts" element, so it maps to group index -1
                        ControlArmFragment dlg_frdg = ControlArmFragment.newInstance(position - 1);
                        // The dialog receives only the group index, with -1 for the "all parts"
                        // row, and is shown with this fragment's tag.
                        dlg_frdg.show(getFragmentManager(), "ArmFragment");
                    } else {
                        mActivityCallback.onSelfDetailsFinish();
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("ArmFragment", "onResume");
        if (m_Model != null) {
            m_Model.OnStopSignal();
        }
        reloadAll();
    }

    @Override
    public void onDestroy() {
        Log.d("ArmFragment", "Destroyed");

        if (this.m_Model != null) {
            this.m_Model.OnStopSignal();

            this.m_Model.rem_AkObjectCallback("ArmFragment");
        }

        super.onDestroy();
    }

    @Override
    public void onRefreshState() {
        Log.d("ArmFragment", "onRefreshAtate");
        reloadAll();
    }

    private void reloadAll() {
        Log.d("ArmFragment", "reloadAll");
        AK_Object ak_object = null;
        if (this.m_Model != null) {
            ak_object = this.m_Model.get_AK_Object();
        }

        if (ak_object != null) {
            // Both the enabled state and the adapter contents are refreshed here. The cast holds
            // because onCreateView installs a PartsGroupAdapter on this list.
            if (this.m_items_list != null) {
                // A ready object enables the list; otherwise the list is disabled, and getView
                // copies the parent's enabled flag onto each row's text views so the rows look
                // disabled too.
                if (ak_object.is_Ready()) {
                    this.m_items_list.setEnabled(true);
                    this.m_items_list.setClickable(false);
                } else {
                    this.m_items_list.setEnabled(false);
                    this.m_items_list.setClickable(true);
                }

                ((PartsGroupAdapter)this.m_items_list.getAdapter()).setAll(ak_object);
                ((PartsGroupAdapter)this.m_items_list.getAdapter()).notifyDataSetChanged();
            }
        } else {
            this.mActivityCallback.onSelfDetailsFinish();
        }
    }

    /**
     * Array adapter over the object's part groups, each shown one position after its index because
     * position 0 is the synthetic "all parts" row, so the group index is position - 1.
     */
    private class PartsGroupAdapter extends ArrayAdapter<AK_Object.IAkPartsGroup> {
        /**
         * Label for the synthetic first row, read once from resources at construction.
         */
        private final String mAllElement;

        public PartsGroupAdapter(Context context) {
            super(context, R.layout.two_line_list_item);

            this.mAllElement = context.getResources().getString(R.string.all_parts_elem_string);
        }

        @Override
        public int getCount() {
            // One extra leading element for "all parts"
            return super.getCount() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.two_line_list_item, null);
            }

            // The armed state is read from the model at draw time rather than from the adapter
            // item, so an icon reflects the object as it is now, even before setAll runs again.
            AK_Object ak_object = null;
            if (ArmFragment.this.m_Model != null) {
                ak_object = ArmFragment.this.m_Model.get_AK_Object();
            }

            boolean    armed = false;
            if (ak_object != null) {
                if (position == 0) {
                    // Row 0 uses the object's combined parts state; every other row uses its own
                    // group's combined state.
                    armed = ak_object.get_FullPartsState().is_Armed();
                } else {
                    armed = ak_object.get_PartsGroup(position - 1).get_FullPartsState().is_Armed();
                }
            }

            // Row 0 keeps the "all parts" label and an empty subtitle; only group rows build a
            // subtitle.
            String  elem_txt = this.mAllElement;
            String  elem_subtxt = "";
            if (position > 0) {
                int parts_cnt = 0;
                if (ak_object != null) {
                    parts_cnt = ak_object.get_PartsCount();
                }
                // getItem is offset by one to skip the synthetic row. A null item leaves the "all
                // parts" label and empty subtitle in place.
                AK_Object.IAkPartsGroup   pg = getItem(position - 1);
                if (pg != null) {
                    elem_txt = pg.get_Name();
                    long parts_mask = pg.get_PartsMask();
                    // Bit i of the mask stands for part number i + 1, and only bits below the
                    // object's part count are read. For mask 0b1101 and four parts, the subtitle
                    // becomes the prefix followed by ":1,3,4". A zero mask leaves the subtitle
                    // empty.
                    for (int i = 0; i < parts_cnt; i++) {
                        // The 1 is widened to long before shifting so that bits above 31 can be
                        // tested. The shift binds tighter than &, so the test is (1L << i) & mask.
                        if ((((long) 1) << i & parts_mask) != 0) {
                            if (elem_subtxt.length() == 0) {
                                elem_subtxt += ArmFragment.this.getResources().getString(R.string.arm_zones_group_prefix) + ":";
                            } else {
                                elem_subtxt += ",";
                            }
                            elem_subtxt += String.valueOf(i + 1);
                        }
                    }
                }
            }

            TextView htv = (TextView)convertView.findViewById(R.id.list_item_state);
            // The icon goes to the left of the state view; the zeros mean no drawable on the other
            // three sides.
            htv.setCompoundDrawablesWithIntrinsicBounds((armed ? R.drawable.state_arm : R.drawable.state_disarm), 0, 0, 0);
            htv.setEnabled(parent.isEnabled());

            TextView tv = (TextView)convertView.findViewById(R.id.text);
            tv.setText(elem_txt);
            tv.setEnabled(parent.isEnabled());
            TextView stv = (TextView)convertView.findViewById(R.id.text2);
            stv.setText(elem_subtxt);
            stv.setEnabled(parent.isEnabled());

            return convertView;
        }

        /**
         * Replaces all items with the object's groups in index order. A null object leaves only
         * the synthetic row visible.
         */
        public void setAll(AK_Object ak_object) {
            this.clear();
            if (ak_object != null) {
                for (int i = 0; i < ak_object.get_PartsGroupCount(); i++) {
                    this.add(ak_object.get_PartsGroup(i));
                }
            }
        }
    }
}
