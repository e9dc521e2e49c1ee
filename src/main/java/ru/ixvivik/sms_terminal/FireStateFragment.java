/*
 * Shows one row per part of the model's current object in a DynamicTable, each with an icon and
 * its number coloured by state. In onCreate it registers a model callback under the key
 * "FireStateFragment" so that any settings or state change rebuilds the table. onResume calls
 * OnStopSignal and rebuilds. onDestroy calls OnStopSignal, clears the object's fire flags and
 * removes the callback. When the model or its object is missing, reloadAll asks the hosting
 * activity to close the details view.
 */
package ru.ixvivik.sms_terminal;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.ixvivik.custom_views.DynamicTable;
import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class FireStateFragment extends Fragment implements IActivityCallback.IFragmentRefreshable {
    /**
     * Starts as the no-op stub, so a callback made before onAttach or after onDetach does nothing
     * instead of failing on null.
     */
    private IActivityCallback.IDetailsActivityCallback mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;
    private DynamicTable m_dyn_tbl;
    private ApplicationModel m_Model;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement IDetailsActivityCallback; any other context fails at attach time
        // rather than later in reloadAll.
        if (context instanceof IActivityCallback.IDetailsActivityCallback)
            mActivityCallback = (IActivityCallback.IDetailsActivityCallback) context;
        else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Going back to the stub drops the reference to the detached activity.
        mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("FireStateFragment", "Created");
        // The model may be null; every later use checks for that.
        m_Model = CreatorApplication.getModel();
        if( m_Model != null ) {
            ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub() {
                @Override
                public void OnChangeSettingsOrStates() {
                    reloadAll();
                }
            };
            // Removal in onDestroy uses the same key, so the two strings must match.
            m_Model.add_AkObjectCallback("FireStateFragment", ak_obj_cb);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        rootView = inflater.inflate(R.layout.fragment_fire, container, false);

        // m_dyn_tbl stays null until the view exists; reloadAll skips table work while it is null,
        // for example when a model callback fires first.
        m_dyn_tbl = (DynamicTable) rootView.findViewById(R.id.fire_tbl);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if( m_Model != null )
            m_Model.OnStopSignal();
        // Rebuilds on every resume, so changes made while the fragment was not resumed also show.
        reloadAll();
    }

    @Override
    public void onDestroy() {
        Log.d("FireStateFragment", "Destroyed");
        if( m_Model != null ) {
            m_Model.OnStopSignal();
            // The object's fire signal and part fires are cleared before the callback is removed.
            AK_Object ak_object = m_Model.get_AK_Object();
            if (ak_object != null) {
                ak_object.clr_Fire_Signal();
                ak_object.clr_AllPartsFires();
            }
            m_Model.rem_AkObjectCallback("FireStateFragment");
        }
        super.onDestroy();
    }

    @Override
    public void onRefreshState() {
        reloadAll();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void reloadAll() {
        AK_Object ak_object = null;
        if( m_Model != null )
            ak_object = m_Model.get_AK_Object();
        if( ak_object != null ) {
            if (m_dyn_tbl != null) {
                // Clears old rows first so a rebuild does not append a second copy of every part.
                m_dyn_tbl.removeAllViews();
                AK_Object.IPartState tps = null;
                int image_res;
                int text_color;
                for (int i = 0; i < ak_object.get_PartsCount(); i++) {
                    tps = ak_object.get_PartState(i);
                    image_res = R.drawable.under;
                    text_color = Color.WHITE;
                    if (tps.is_Defined()) {
                        if (tps.is_Fire()) {
                            image_res = R.drawable.fire;
                            text_color = Color.RED;
                        } else {
                            image_res = R.drawable.ok;
                            text_color = Color.GREEN;
                        }
                    }
                    // On newer platforms the two-argument getDrawable is called with a null theme;
                    // older ones use the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        m_dyn_tbl.addItem(getResources().getDrawable(image_res, null), String.valueOf(tps.get_Number()), text_color);
                    } else {
                        m_dyn_tbl.addItem(getResources().getDrawable(image_res), String.valueOf(tps.get_Number()), text_color);
                    }
                }
            }
        } else {
            // With no object to show, the host closes the details; MainActivity does this by
            // removing the fragment from the second container.
            mActivityCallback.onSelfDetailsFinish();
        }
    }
}
