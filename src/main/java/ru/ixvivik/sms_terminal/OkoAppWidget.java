/*
 * Draws the home screen widget as four icons (power, alarm, fire, armed) that summarize the state
 * of all objects in the shared model, and makes each icon open MainActivity with its own argument.
 * Redraws happen on the framework's onUpdate and when a broadcast with the action
 * "ru.ixvivik.sms_terminal.MODEL_SIGNAL" arrives; in that case all widget ids of this provider are
 * looked up. UpdateWidgetsUI first calls UpdateCumulativeStatus, which turns the model's summary
 * into four drawable ids held in fields, and then applies the same icons and click intents to
 * every widget id.
 */
package ru.ixvivik.sms_terminal;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

/**
 * Implementation of App Widget functionality.
 */
public class OkoAppWidget extends AppWidgetProvider {
    /**
     * Fetched again on every status update rather than kept from an earlier call.
     */
    private ApplicationModel m_Model;

    /**
     * Start with the neutral icons, the same ones used when no model is available.
     */
    private int m_power_drawable = R.drawable.ic_power_off_24dp;
    private int m_alarm_drawable = R.drawable.ic_objects_states_24dp;
    private int m_fire_drawable = R.drawable.ic_fire_normal_24dp;
    private int m_armed_drawable = R.drawable.ic_lock_open_24dp;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Log.d("OkoAppWidget", "onUpdate");

        // There may be multiple widgets active, so update all of them
        UpdateWidgetsUI(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        Log.d("OkoAppWidget", "onDeleted");

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {

        Log.d("OkoAppWidget", "onDisabled");

        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {

        Log.d("OkoAppWidget", "onEnabled");

        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("OkoAppWidget", "onReceive");

        super.onReceive(context, intent);

        // Only this action triggers a redraw here; other broadcasts are handled by the base class
        // call above, which dispatches onUpdate and the other callbacks.
        if (intent.getAction().equals("ru.ixvivik.sms_terminal.MODEL_SIGNAL")) {

            Log.d("OkoAppWidget", "MODEL_SIGNAL");

            ComponentName thisWidget = new ComponentName(context,
                    OkoAppWidget.class);

            AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);

            // Redraws every placed instance of this widget, since the broadcast carries no widget
            // ids.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            UpdateWidgetsUI(context, appWidgetManager, appWidgetIds);
        }
    }

    public void UpdateWidgetsUI(Context context,
                                AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Must run before the loop so the drawable fields hold the current summary for every
        // widget drawn below.
        UpdateCumulativeStatus(context);

        // Perform this loop procedure for each App Widget that belongs to this
        // provider
        final int N = appWidgetIds.length;

        Log.d("OkoAppWidget", "N=" + String.valueOf(N));

        // Each widget gets a fresh RemoteViews with identical icons and click targets; with an
        // empty id array nothing is pushed.
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];

            // Get the layout for the App Widget and attach on-click listeners
            // to the images
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.oko_app_widget);

            SetViewDrawable(views, R.id.power_imageview, m_power_drawable);
            SetViewDrawable(views, R.id.alarm_imageview, m_alarm_drawable);
            SetViewDrawable(views, R.id.fire_imageview, m_fire_drawable);
            SetViewDrawable(views, R.id.armed_imageview, m_armed_drawable);

            // The numbers 1 to 4 become both the extra passed to MainActivity and the
            // PendingIntent request code, so each icon has its own intent.
            SetViewOnClickCallback(context, views, R.id.power_imageview, 1);
            SetViewOnClickCallback(context, views, R.id.alarm_imageview, 2);
            SetViewOnClickCallback(context, views, R.id.fire_imageview, 3);
            SetViewOnClickCallback(context, views, R.id.armed_imageview, 4);

            // Tell the AppWidgetManager to perform an update on the current App
            // Widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    public void UpdateCumulativeStatus(Context context) {
        m_Model = CreatorApplication.getModel();

        if (m_Model != null) {
            AK_Object.POWER_STATE summary_power_st = m_Model.get_SummaryGoodPower();
            AK_Object.IPartState summary_parts_st = m_Model.get_SummaryFullPartsState();
            // A power summary of None shows the power-off icon, the same as an Off state.
            if (summary_power_st != AK_Object.POWER_STATE.None) {
                m_power_drawable = summary_power_st == AK_Object.POWER_STATE.On ? R.drawable.ic_power_on_24dp : R.drawable.ic_power_off_24dp;
            } else {
                m_power_drawable = R.drawable.ic_power_off_24dp;
            }
            // An alarm signal takes priority; otherwise a defined parts state shows the security
            // icon, and an undefined or null one shows the neutral icon.
            if (m_Model.find_Alarm_Signal() != null) {
                m_alarm_drawable = R.drawable.ic_alarm_24dp;
            } else if (summary_parts_st != null && summary_parts_st.is_Defined()){
                m_alarm_drawable = R.drawable.ic_security_24dp;
            } else {
                m_alarm_drawable = R.drawable.ic_objects_states_24dp;
            }
            // Follows the same priority as the alarm icon: a fire signal first, then a defined
            // parts state, then the neutral icon.
            if (m_Model.find_Fire_Signal() != null) {
                m_fire_drawable = R.drawable.ic_fire_alarm_24dp;
            } else if (summary_parts_st != null && summary_parts_st.is_Defined()){
                m_fire_drawable = R.drawable.ic_fire_security_24dp;
            } else {
                m_fire_drawable = R.drawable.ic_fire_normal_24dp;
            }
            // Checked in order: a disarm signal, then armed, then defined. For example, with no
            // disarm signal and a parts state that is defined but not armed, the unlock icon is
            // chosen.
            if (m_Model.find_Disarm_Signal() != null) {
                m_armed_drawable = R.drawable.ic_no_connection_24dp;
            } else if (summary_parts_st != null && summary_parts_st.is_Armed()){
                m_armed_drawable = R.drawable.ic_lock_24dp;
            } else if (summary_parts_st != null && summary_parts_st.is_Defined()){
                m_armed_drawable = R.drawable.ic_unlock_24dp;
            } else {
                m_armed_drawable = R.drawable.ic_lock_open_24dp;
            }
        } else {
            // Without a model, all four icons fall back to their neutral defaults.
            m_power_drawable = R.drawable.ic_power_off_24dp;
            m_alarm_drawable = R.drawable.ic_objects_states_24dp;
            m_fire_drawable = R.drawable.ic_fire_normal_24dp;
            m_armed_drawable = R.drawable.ic_lock_open_24dp;
        }
    }

    public void SetViewDrawable(RemoteViews views, int viewid, int imageid) {
        views.setImageViewResource(viewid, imageid);
    }

    public void SetViewOnClickCallback(Context context, RemoteViews views, int viewid, int arg_idx) {
        // Setup on-click callback; a distinct request code per view keeps each extra
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("ru.ixvivik.sms_terminal.START_ACTIVITY_WIDGET_ARG", arg_idx);
        // With flags 0, an existing PendingIntent for the same activity and request code is
        // reused, so the value of arg_idx decides which icon's intent is taken.
        PendingIntent pending_intent = PendingIntent.getActivity(context, arg_idx,
                intent, 0);
        views.setOnClickPendingIntent(viewid, pending_intent);
    }
}
