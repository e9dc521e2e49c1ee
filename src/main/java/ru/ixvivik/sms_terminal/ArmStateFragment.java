/*
 * Shows the armed state of each part of the model's current object as a table of icons and part
 * numbers. reloadAll rebuilds the table on resume, on a host refresh, and on the model's
 * OnChangeSettingsOrStates callback registered in onCreate. onDestroy calls OnStopSignal, clears
 * the object's disarm signal and unregisters the callback. With no current object, the host is
 * asked to finish the details screen.
 */
package ru.ixvivik.sms_terminal;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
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

public class ArmStateFragment extends Fragment implements IActivityCallback.IFragmentRefreshable {
    private IActivityCallback.IDetailsActivityCallback   mActivityCallback =
            IActivityCallback.DetailsActivityCallbackStub;

    private ApplicationModel m_Model;

    /**
     * Null until onCreateView runs; a model callback registered in onCreate may call reloadAll
     * before that, hence the check there.
     */
    private DynamicTable m_dyn_tbl;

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
        Log.d("ArmStateFragment", "Created");

        this.m_Model = CreatorApplication.getModel();
        if (m_Model != null) {
            ApplicationModel.IAkObjectCallback ak_obj_cb = new ApplicationModel.AkObjectCallbackStub() {
                @Override
                public void OnChangeSettingsOrStates() {
                    reloadAll();
                }
            };

            // This key must match the one passed to rem_AkObjectCallback in onDestroy.
            this.m_Model.add_AkObjectCallback("ArmStateFragment", ak_obj_cb);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;

        rootView = inflater.inflate(R.layout.fragment_arm_state, container, false);
        this.m_dyn_tbl = (DynamicTable)rootView.findViewById(R.id.dynamic_tbl_table);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (this.m_Model != null) {
            this.m_Model.OnStopSignal();
        }
        reloadAll();
    }

    @Override
    public void onDestroy() {
        Log.d("ArmStateFragment", "Destroyed");

        if (this.m_Model != null) {
            this.m_Model.OnStopSignal();
            AK_Object ak_object = this.m_Model.get_AK_Object();
            if (ak_object != null) {
                // Leaving the screen resets the object's disarm signal, after OnStopSignal and
                // before the callback is removed.
                ak_object.clr_Disarm_Signal();
            }

            this.m_Model.rem_AkObjectCallback("ArmStateFragment");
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

        if (this.m_Model != null) {
            ak_object = this.m_Model.get_AK_Object();
        }

        if (ak_object != null) {
            if (this.m_dyn_tbl != null) {
                // Cleared and refilled on each reload, so a changed part count shows up without
                // per-row bookkeeping.
                this.m_dyn_tbl.removeAllViews();
                for (int i = 0; i < ak_object.get_PartsCount(); i++) {
                    AK_Object.IPartState tps = ak_object.get_PartState(i);
                    Drawable dr;

                    // Only a defined, armed part gets the OK icon with opaque green (0xFF00FF00).
                    // A defined part that is not armed keeps the undefined icon and white text,
                    // the same as an undefined part.
                    int image_res = R.drawable.state_undef;
                    int  text_color = 0xFFFFFFFF;
                    if (tps.is_Defined()) {
                        if (tps.is_Armed()) {
                            image_res = R.drawable.state_ok;
                            text_color = 0xFF00FF00;
                        }
                    }

                    // The themed getDrawable is used from API 22 up; older releases take the
                    // one-argument form.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        dr = getResources().getDrawable(image_res, null);
                    } else {
                        dr = getResources().getDrawable(image_res);
                    }

                    this.m_dyn_tbl.addItem(dr, String.valueOf(tps.get_Number()), text_color);
                }
            }
        } else {
            // With no current object there is nothing to list, so the host closes this details
            // screen.
            this.mActivityCallback.onSelfDetailsFinish();
        }
    }
}
