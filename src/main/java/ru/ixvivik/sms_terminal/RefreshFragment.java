/*
 * Shows four buttons that each ask the shared AK_Object for one kind of status: a full refresh,
 * system, guard or temperatures. The buttons are enabled only while that object reports ready.
 * onCreate subscribes to the application model under TAG, so settings or state changes and
 * exchange events redraw the buttons, and onDestroy unsubscribes with the same key. onAttach
 * requires the host activity to implement the details callback, and onDetach swaps the stub back
 * in. Whenever the model has no AK_Object, reloadAll asks the activity to close the details screen
 * instead of drawing.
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

//**********************************************************
public class RefreshFragment extends Fragment//fragment
                            implements IActivityCallback.IFragmentRefreshable
{
    /**
     * Serves both as the log tag and as the key the model callback is added and removed under, so
     * add_AkObjectCallback and rem_AkObjectCallback stay paired.
     */
    private static final String TAG = "RefreshFragment";

    private ApplicationModel m_Model;

    private View m_refresh_all;
    private TextView m_refresh_all_text;

    private View m_refresh_system;
    private TextView m_refresh_system_text;

    private View m_refresh_guard;
    private TextView m_refresh_guard_text;

    private View m_refresh_temper;
    private TextView m_refresh_temper_text;

    /**
     * Starts as the stub and is reset to it on detach, so the field is never null and reloadAll
     * can call it before attach or after detach.
     */
    private IActivityCallback.IDetailsActivityCallback mActivityCallback
            = IActivityCallback.DetailsActivityCallbackStub;

    public RefreshFragment()
    {
        super();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Fails at attach time if the host cannot receive onSelfDetailsFinish and onSetTitle,
        // rather than at the first callback.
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

        // Drops the reference to the departing activity while keeping the field usable.
        mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Created");

        // The model may be null; every later use checks m_Model, and in that case no callback is
        // registered and reloadAll takes the finish branch.
        m_Model = CreatorApplication.getModel();
        if (m_Model != null)
        {
            // Both overridden events lead to the same full redraw, because either may change
            // whether the object is ready.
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
            // Keyed by TAG; onDestroy must remove the same key, or the model would keep calling
            // reloadAll on a destroyed fragment.
            m_Model.add_AkObjectCallback(TAG, ak_obj_cb);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.refresh_status, container, false);

        // Each button's handler works the same way: stop the signal, then send the request and
        // redraw only when an object exists and is_Ready is true. If the object is not ready, a
        // click only stops the signal.
        m_refresh_all = rootView.findViewById(R.id.refresh_status_all);
        if (m_refresh_all != null)
        {
            m_refresh_all.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (m_Model != null)
                    {
                        // The stop signal is sent even when the request below is skipped.
                        m_Model.OnStopSignal();

                        AK_Object ak_object = m_Model.get_AK_Object();
                        if (ak_object!=null && ak_object.is_Ready())
                        {
                            ak_object.RefreshStatus();
                            // Redraws right after sending, because the request may change is_Ready
                            // and so the enabled state of all four buttons.
                            reloadAll();
                        }
                    }
                }
            });
        }
        m_refresh_all_text = (TextView)m_refresh_all.findViewById(R.id.refresh_status_all_text);

        m_refresh_system = rootView.findViewById(R.id.refresh_status_system);
        if (m_refresh_system != null)
        {
            m_refresh_system.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (m_Model != null)
                    {
                        m_Model.OnStopSignal();

                        AK_Object ak_object = m_Model.get_AK_Object();
                        if (ak_object!=null && ak_object.is_Ready())
                        {
                            ak_object.SystemStatus();
                            reloadAll();
                        }
                    }
                }
            });
        }
        m_refresh_system_text = (TextView)m_refresh_system.findViewById(R.id.refresh_status_system_text);

        m_refresh_guard = rootView.findViewById(R.id.refresh_status_guard);
        if (m_refresh_guard != null)
        {
            m_refresh_guard.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (m_Model != null)
                    {
                        m_Model.OnStopSignal();

                        AK_Object ak_object = m_Model.get_AK_Object();
                        if (ak_object!=null && ak_object.is_Ready())
                        {
                            ak_object.GuardStatus();
                            reloadAll();
                        }
                    }
                }
            });
        }
        m_refresh_guard_text = (TextView)m_refresh_guard.findViewById(R.id.refresh_status_guard_text);

        m_refresh_temper = rootView.findViewById(R.id.refresh_status_temper);
        if (m_refresh_temper != null)
        {
            m_refresh_temper.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (m_Model != null)
                    {
                        m_Model.OnStopSignal();

                        AK_Object ak_object = m_Model.get_AK_Object();
                        if (ak_object!=null && ak_object.is_Ready())
                        {
                            ak_object.TemperaturesStatus();
                            reloadAll();
                        }
                    }
                }
            });
        }
        m_refresh_temper_text = (TextView)m_refresh_temper.findViewById(R.id.refresh_status_temper_text);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");

        // onResume runs after onCreateView, so this is the first reloadAll that finds the buttons
        // in place.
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
            // Stops the signal and unsubscribes before the base class tears the fragment down.
            m_Model.OnStopSignal();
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
        // Called by the host activity when it wants the visible detail fragment to redraw.
        Log.d(TAG, "onRefreshState");
        reloadAll();
    }

    /**
     * One readiness flag drives all eight views. Each button and its text label are toggled
     * together, so a label never looks active on a disabled button.
     */
    private void reloadAll()
    {
        Log.d(TAG, "reloadAll");

        AK_Object ak_object = null;
        if (m_Model!=null) ak_object = m_Model.get_AK_Object();

        if (ak_object != null)
        {
            // Before onCreateView there are no buttons yet; onResume draws them.
            if (m_refresh_all == null) return;
            if (ak_object.is_Ready())
            {
                m_refresh_all.setEnabled(true);
                m_refresh_all_text.setEnabled(true);

                m_refresh_system.setEnabled(true);
                m_refresh_system_text.setEnabled(true);

                m_refresh_guard.setEnabled(true);
                m_refresh_guard_text.setEnabled(true);

                m_refresh_temper.setEnabled(true);
                m_refresh_temper_text.setEnabled(true);
            }
            else
            {
                m_refresh_all.setEnabled(false);
                m_refresh_all_text.setEnabled(false);

                m_refresh_system.setEnabled(false);
                m_refresh_system_text.setEnabled(false);

                m_refresh_guard.setEnabled(false);
                m_refresh_guard_text.setEnabled(false);

                m_refresh_temper.setEnabled(false);
                m_refresh_temper_text.setEnabled(false);
            }
        }
        else
        {
            // With no object, nothing can be requested, so the activity is told to leave this
            // screen.
            mActivityCallback.onSelfDetailsFinish();
        }
    }
}
