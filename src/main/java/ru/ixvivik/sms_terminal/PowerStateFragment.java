/*
 * Shows three power-source states of the current object (mains, accumulator and external power) as
 * icons on text views. The model is taken in onCreate, and a callback registered under the
 * fragment's name reloads the icons on any settings or state change. onResume and onRefreshState
 * trigger the same reload. onDestroy sends a stop signal, clears the object's power-down signal
 * and unregisters the callback. A missing AK_Object makes the fragment ask the host activity to
 * finish the details view.
 */
package ru.ixvivik.sms_terminal;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

//------------------------------------------------------------------------------------------------
/**
 * Фрагмент цепи питания
 */
public class PowerStateFragment extends Fragment implements IActivityCallback.IFragmentRefreshable {
    /**
     * These views are null until onCreateView runs, or if the layout lacks their ids; reloadAll
     * skips any that are null.
     */
    TextView m_net220v;
    TextView m_accum;
    TextView m_ext_power;

    // Callback
    private IActivityCallback.IDetailsActivityCallback mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement IDetailsActivityCallback, because reloadAll may call
        // onSelfDetailsFinish on it.
        if (!(context instanceof IActivityCallback.IDetailsActivityCallback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mActivityCallback = (IActivityCallback.IDetailsActivityCallback)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;
    }

    //==============================================================================================
    private ApplicationModel m_Model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PowerStateFragment","Created");
        // Unlike the settings fragments, this one does not call setHasOptionsMenu, so it adds no
        // menu items.
        m_Model = CreatorApplication.getModel();
        if (m_Model!=null) {
            ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub() {
                @Override
                public void OnChangeSettingsOrStates() {
                    reloadAll();
                }
            };
            // The key "PowerStateFragment" must match the one used in onDestroy to remove the
            // callback.
            m_Model.add_AkObjectCallback("PowerStateFragment", ak_obj_cb);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.power_state_fragment, container, false);
        m_net220v = (TextView)rootView.findViewById(R.id.net220V);
        m_accum = (TextView)rootView.findViewById(R.id.accum);
        m_ext_power = (TextView)rootView.findViewById(R.id.extPower);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sends the stop signal before reading the current states, as the other detail fragments
        // do on resume.
        if (m_Model != null) { m_Model.OnStopSignal(); }
        reloadAll();
    }

    @Override
    public void onDestroy() {
        Log.d("PowerStateFragment","Destroyed");
        if (m_Model != null) {
            m_Model.OnStopSignal();
            // Clears the power-down signal after the stop signal, but only if an object is still
            // present, then removes the callback.
            AK_Object ak_object = m_Model.get_AK_Object();
            if (ak_object!=null) {
                ak_object.clr_Power_Down_Signal();
            }
            m_Model.rem_AkObjectCallback("PowerStateFragment");
        }
        super.onDestroy();
    }

    //==============================================================================================
    @Override
    public void onRefreshState() {
        reloadAll();
    }

    /**
     * Each of the three views is updated independently: On maps to on_icon, Off to off_icon, and
     * any other state, including None, keeps unknown_icon.
     */
    private void reloadAll() {
        AK_Object ak_object = (m_Model!=null) ? m_Model.get_AK_Object():null;
        if (ak_object!=null) {
            // The initial None is always overwritten before it is compared, in whichever branch
            // runs.
            AK_Object.POWER_STATE state = AK_Object.POWER_STATE.None;
            if (m_net220v!=null) {
                state = ak_object.get_Net220v();
                int image_res = R.drawable.unknown_icon;
                if (state == AK_Object.POWER_STATE.On) {
                    image_res = R.drawable.on_icon;
                } else if(state == AK_Object.POWER_STATE.Off) {
                    image_res = R.drawable.off_icon;
                }
                // The icon goes in the left compound drawable slot; the zeros leave the top, right
                // and bottom slots without drawables.
                m_net220v.setCompoundDrawablesWithIntrinsicBounds(image_res, 0, 0, 0);
            }
            if (m_accum!=null) {
                state = ak_object.get_Accum();
                int image_res = R.drawable.unknown_icon;
                if (state == AK_Object.POWER_STATE.On) {
                    image_res = R.drawable.on_icon;
                } else if(state == AK_Object.POWER_STATE.Off) {
                    image_res = R.drawable.off_icon;
                }
                m_accum.setCompoundDrawablesWithIntrinsicBounds(image_res, 0, 0, 0);
            }
            if (m_ext_power!=null) {
                state = ak_object.get_ExtPower();
                int image_res = R.drawable.unknown_icon;
                if (state == AK_Object.POWER_STATE.On) {
                    image_res = R.drawable.on_icon;
                } else if(state == AK_Object.POWER_STATE.Off) {
                    image_res = R.drawable.off_icon;
                }
                m_ext_power.setCompoundDrawablesWithIntrinsicBounds(image_res, 0, 0, 0);
            }
        } else mActivityCallback.onSelfDetailsFinish();
    }
    //----------------------------------------------------------------------------------------------
}
