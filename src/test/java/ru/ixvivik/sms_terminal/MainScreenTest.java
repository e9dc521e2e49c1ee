/*
 * Runs MainActivity and the detail screens it opens against a model loaded from saving.json. It
 * covers the title and tiles, the object picker, the menus, each tile's screen, phone and tablet
 * layouts, and the SMS prompt for objects with the Internet channel enabled. On a phone, details
 * open in ExpanderActivity through expand; with sw600dp they sit in MainActivity's
 * fragment_container2. Replies come in through receiveSms, and commands are read with lastSms
 * after sendQueued. cell and cellCount address a DynamicTable by its eight cells per row.
 */
package ru.ixvivik.sms_terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.ixvivik.custom_views.DynamicTable;
import ru.ixvivik.sms_terminal.model.AK_Object;

/** The main screen's jobs, M0 to M13 of the job list. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void openShowsTheCurrentObjectAndItsState() throws Exception {
        start(saving(OBJECT));
        receiveSms(PHONE, "AK1:Sistema:O1:S1:P1:V1:N0");
        MainActivity main = launch();
        // The title is the AK number and name of the current object.
        assertEquals("1 - Дом", main.getTitle().toString());
        assertEquals(R.drawable.main_icon_power_on, iconTop((TextView) main.findViewById(R.id.power_image)));
        assertEquals(R.drawable.main_icon_arm_on, iconTop((TextView) main.findViewById(R.id.arm_image)));
        assertTrue(main.findViewById(R.id.refresh_image).isEnabled());
    }

    @Test
    public void openWithNoObjectAsksToAddOne() throws Exception {
        start(saving());
        MainActivity main = launch();
        // With no object, the title falls back to the application name and a toast asks for one.
        assertEquals("ОКО Терминал", main.getTitle().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Не выбран объект"));
    }

    @Test
    public void eventWhileTheScreenTurnsWithNoObjectKeepsTheApp() throws Exception {
        start(saving());
        ActivityController<MainActivity> turning = Robolectric.buildActivity(MainActivity.class).setup();
        // Mimics a screen turn: state is saved, the retain hook runs and the activity is
        // destroyed.
        turning.pause().saveInstanceState(new Bundle()).stop();
        turning.get().onRetainNonConfigurationInstance();
        turning.destroy();
        // A model change posted with no live activity must not crash, and a later launch still
        // works.
        model.set_Login("demo");
        idle();
        MainActivity main = launch();
        assertEquals("ОКО Терминал", main.getTitle().toString());
    }

    @Test
    public void pickingAnObjectSelectsAndSavesIt() throws Exception {
        start(saving(OBJECT, OBJECT.replace("\"Дом\",\"AK_Number\":1", "\"Дача\",\"AK_Number\":2")));
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_plan);
        Dialog dlg = dialog(main, "MainFragment");
        ListView list = dlg.findViewById(R.id.objects_list_view);
        // Checking row 1 picks the second object before OK applies it.
        list.setItemChecked(1, true);
        press(dlg, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, model.indexOf_cur_AK_Object());
        assertEquals("2 - Дача", main.getTitle().toString());
        saved("\"Current_AK\":1");
    }

    @Test
    public void settingsMenuOpensTheSettings() throws Exception {
        start(saving(OBJECT));
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutOpensAndClosesAndQuitFinishes() throws Exception {
        start(saving(OBJECT));
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_aboutme);
        // The About dialog is shown under the tag "MainActivity".
        Dialog about = dialog(main, "MainActivity");
        assertTrue(about.isShowing());
        press(about, AlertDialog.BUTTON_POSITIVE);
        assertFalse(about.isShowing());
        shadowOf(main).clickMenuItem(R.id.action_quit);
        assertTrue(main.isFinishing());
    }

    @Test
    public void powerTileOpensThePowerScreen() throws Exception {
        start(saving(OBJECT));
        // After a status reply with S0, the power screen shows net220V off and accum on, and
        // opening it clears the power-down signal.
        receiveSms(PHONE, "AK1:Sistema:O1:S0:P1:V1:N0");
        AppCompatActivity details = openTile(R.id.power_image);
        assertTrue(details.getSupportFragmentManager().findFragmentById(R.id.fragment_container2) instanceof PowerStateFragment);
        assertEquals(R.drawable.off_icon, shadowOf(((TextView) details.findViewById(R.id.net220V)).getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(R.drawable.on_icon, shadowOf(((TextView) details.findViewById(R.id.accum)).getCompoundDrawables()[0]).getCreatedFromResId());
        assertFalse(model.get_AK_Object().is_Power_Down_Signal());
    }

    @Test
    public void alarmTileShowsPartsAndClearsTheAlarm() throws Exception {
        AK_Object ak = start(saving(OBJECT));
        receiveSms(PHONE, "AK1:Sistema:O1:S1:P1:V1:N0");
        receiveSms(PHONE, "AK1:Trevoga:R2:Z3");
        receiveSms(PHONE, "AK1:Vskrytie korpusa:BB");
        assertTrue(ak.is_Alarm_Signal());
        AppCompatActivity details = openTile(R.id.alarm_image);
        assertEquals(View.VISIBLE, details.findViewById(R.id.arm_state_tamper_signal).getVisibility());
        DynamicTable table = details.findViewById(R.id.dynamic_tbl_table);
        // Part 1 is green and part 2, named in the alarm, is red.
        assertEquals(0xFF00FF00, cell(table, 0).getCurrentTextColor());
        assertEquals(0xFFFF0000, cell(table, 1).getCurrentTextColor());
        Fragment alarm = details(details, R.id.fragment_container2);
        // Removing the alarm screen's fragment clears the part alarm and the tamper alarm.
        details.getSupportFragmentManager().beginTransaction().remove(alarm).commitNow();
        assertFalse(ak.get_PartState(1).is_Alarm());
        assertFalse(ak.is_AnyTampersAlarmed());
    }

    @Test
    public void fireTileShowsTheFireTable() throws Exception {
        start(saving(OBJECT));
        receiveSms(PHONE, "AK1:Sistema:O1:S1:P1:V1:N0");
        receiveSms(PHONE, "AK1:Pozhar:R3:Z5");
        DynamicTable table = openTile(R.id.fire_image).findViewById(R.id.fire_tbl);
        // Index 2 is part 3, red after the fire reply names R3, while part 1 stays green.
        assertEquals("3", cell(table, 2).getText().toString());
        assertEquals(android.graphics.Color.RED, cell(table, 2).getCurrentTextColor());
        assertEquals(android.graphics.Color.GREEN, cell(table, 0).getCurrentTextColor());
    }

    @Test
    public void armTileShowsOneCellPerPartInItsStateColour() throws Exception {
        start(saving(OBJECT));
        receiveSms(PHONE, "AK1:Okhrana:R(1P,2S)");
        DynamicTable table = openTile(R.id.arm_image).findViewById(R.id.dynamic_tbl_table);
        // The three parts fit in one row of eight.
        assertEquals(1, table.getChildCount());
        assertEquals(0xFF00FF00, cell(table, 0).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, cell(table, 1).getCurrentTextColor());
        assertEquals(R.drawable.state_ok, shadowOf(cell(table, 0).getBackground()).getCreatedFromResId());
    }

    @Test
    public void connectionScreenAsksTheBalanceAndRedrawsOnAPhoneChoice() throws Exception {
        AK_Object ak = start(saving(ProtocolTest.TWO_PHONES));
        receiveSms(PHONE, "AK1:Sistema:O1:S1:P1:V1:N0");
        AppCompatActivity details = openTile(R.id.connect_image);
        click(details.findViewById(R.id.balance_btn));
        sendQueued();
        assertEquals("ZB", lastSms().getText());
        receiveSms(PHONE, "AK1:Balans:100.50");
        assertEquals("100.50", ((TextView) details.findViewById(R.id.balance)).getText().toString());
        ((CheckBox) details.findViewById(R.id.check_work_ph_balance)).setChecked(false);
        idle();
        clickItem((ListView) details.findViewById(R.id.phones_list), 1);
        assertEquals(1, ak.get_Balance_Variant());
        assertEquals("Баланс телефона: " + PHONE2, ((TextView) details.findViewById(R.id.balance_header)).getText().toString());
        click(details.findViewById(R.id.balance_btn));
        sendQueued();
        assertEquals("ZB 2", lastSms().getText());
    }

    @Test
    public void messageLogListsNewestFirstAndClears() throws Exception {
        AK_Object ak = start(saving(OBJECT));
        receiveSms(PHONE, "AK1:Sistema:O1:S1:P1:V1:N0");
        receiveSms(PHONE, "AK1:Pozhar:R3:Z5");
        AppCompatActivity details = openTile(R.id.message_image);
        ListView list = details.findViewById(R.id.message_list);
        // Row 0 is the newest record, the fire reply.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Пожар", ((TextView) row.findViewById(R.id.description)).getText().toString());
        assertEquals("Осн. тел.", ((TextView) row.findViewById(R.id.channel)).getText().toString());
        String today = new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date());
        assertTrue(((TextView) row.findViewById(R.id.time)).getText().toString().matches(today + " \\d\\d:\\d\\d:\\d\\d"));
        shadowOf(details).clickMenuItem(R.id.message_list_clear);
        assertEquals(0, ak.get_LogRecordCount());
    }

    @Test
    public void refreshScreenSendsTheSystemQuery() throws Exception {
        start(saving(OBJECT));
        AppCompatActivity details = openTile(R.id.refresh_image);
        click(details.findViewById(R.id.refresh_status_system));
        sendQueued();
        // While KS awaits its reply, the guard button stays disabled.
        assertFalse(details.findViewById(R.id.refresh_status_guard).isEnabled());
        assertEquals(PHONE, lastSms().getDestinationAddress());
        assertEquals("KS", lastSms().getText());
    }

    @Test
    public void restoredRefreshScreenTakesAReplyBeforeItsButtonsAreDrawn() throws Exception {
        start(saving(OBJECT));
        MainActivity main = launch();
        click(main.findViewById(R.id.refresh_image));
        Intent intent = shadowOf(main).getNextStartedActivity();
        Bundle state = new Bundle();
        // The first activity saves its state and is destroyed; a second is created from that
        // state.
        Robolectric.buildActivity(ExpanderActivity.class, intent).setup().saveInstanceState(state).pause().stop().destroy();
        ActivityController<ExpanderActivity> restored = Robolectric.buildActivity(ExpanderActivity.class, intent).create(state);
        // The reply arrives after create but before start and resume, when the fragment's buttons
        // are not yet drawn.
        receiveSms(PHONE, "AK1:Sistema:O1:S1:P1:V1:N0");
        ExpanderActivity details = restored.start().postCreate(state).resume().visible().get();
        assertTrue(details.findViewById(R.id.refresh_status_system).isEnabled());
    }

    @Test
    public void armScreenArmsAGroupOnlyWhenTheReplyComes() throws Exception {
        AK_Object ak = start(saving(OBJECT));
        // Row 1 is group G1; its mask 5 (binary 101) selects parts 1 and 3, hence "PR 1,3".
        click(rowDialog(R.id.guard_image, R.id.arm_items_list, 1, "ArmFragment").findViewById(R.id.arm_button));
        assertEquals("Постановка группы разделов № 1", ShadowToast.getTextOfLatestToast());
        sendQueued();
        assertEquals("PR 1,3", lastSms().getText());
        // Parts stay disarmed until the reply names them.
        assertFalse(ak.get_PartState(0).is_Armed());
        receiveSms(PHONE, "AK1:Postanovka:N1:R(1,3)");
        assertTrue(ak.get_PartState(0).is_Armed());
        assertTrue(ak.get_PartState(2).is_Armed());
        assertTrue(ak.is_Ready());
    }

    @Test
    public void releScreenClosesTheRelayAfterTheOk() throws Exception {
        AK_Object ak = start(saving(OBJECT));
        click(rowDialog(R.id.rele_image, R.id.items_list, 0, "ReleFragment").findViewById(R.id.on_rele_btn));
        sendQueued();
        // Relay control 0 drives relay 3, so the command is "RZ 3"; it counts as on only after the
        // "OK" reply.
        assertEquals("RZ 3", lastSms().getText());
        assertFalse(ak.get_ReleControl(0).get_ReleState().is_On());
        receiveSms(PHONE, "OK");
        assertTrue(ak.get_ReleControl(0).get_ReleState().is_On());
    }

    @Test
    public void offlineNetObjectAsksBeforeSendingBySms() throws Exception {
        AK_Object ak = start(saving(NET_OBJECT));
        MainActivity main = launch();
        ak.SystemStatus();
        sendQueued();
        // With the Internet channel enabled but offline, and a screen open, sending by SMS first
        // asks in a dialog.
        Dialog ask = dialog(main, "MainActivity");
        assertTrue(ask.isShowing());
        assertFalse(ak.is_Ready());
        press(ask, AlertDialog.BUTTON_POSITIVE);
        sendQueued();
        assertEquals(PHONE, lastSms().getDestinationAddress());
        assertEquals("KS", lastSms().getText());
    }

    @Test
    public void declinedOrUnaskedSmsIsNotSent() throws Exception {
        AK_Object ak = start(saving(NET_OBJECT));
        ak.SystemStatus();
        sendQueued();
        // With no screen to ask on, the command is dropped with a toast and the object is ready
        // again.
        assertEquals("Нет каналов связи", ShadowToast.getTextOfLatestToast());
        assertTrue(ak.is_Ready());
        MainActivity main = launch();
        ak.GuardStatus();
        sendQueued();
        // Declining the prompt sends nothing and frees the object.
        press(dialog(main, "MainActivity"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Отказ от отправки по SMS", ShadowToast.getTextOfLatestToast());
        assertTrue(ak.is_Ready());
        assertNull(lastSms());
    }

    @Test
    public void lateAnswerForAnEndedCommandLeavesTheOneAskedNow() throws Exception {
        AK_Object ak = start(saving(NET_OBJECT));
        MainActivity main = launch();
        ak.GuardStatus();
        sendQueued();
        Dialog ended = dialog(main, "MainActivity");
        // 10 s matches the object's AnswerTimeout, so the first command ends while its dialog is
        // still open.
        idleFor(10_000);
        ak.SystemStatus();
        ak.TemperaturesStatus();
        sendQueued();
        Dialog asked = dialog(main, "MainActivity");
        // Confirming the old dialog sends nothing; only the dialog for the pending command sends
        // KS.
        press(ended, AlertDialog.BUTTON_POSITIVE);
        sendQueued();
        assertNull(lastSms());
        press(asked, AlertDialog.BUTTON_POSITIVE);
        sendQueued();
        assertEquals("KS", lastSms().getText());
    }

    @Test
    public void widgetAlarmTapOpensTheAlarmScreenOfTheSignalledObject() throws Exception {
        // Object 0 has no alarm and object 1 has its alarm signal set.
        start(saving(OBJECT.replace("\"Дом\",\"AK_Number\":1", "\"Дача\",\"AK_Number\":2"),
                OBJECT.replace("\"alarm_signal\":false", "\"alarm_signal\":true")));
        MainActivity main = launch(new Intent(app, MainActivity.class)
                .putExtra("ru.ixvivik.sms_terminal.START_ACTIVITY_WIDGET_ARG", 2));
        // Widget extra 2 selects the object with the alarm, clears its signal and opens its alarm
        // screen.
        assertEquals(1, model.indexOf_cur_AK_Object());
        assertFalse(model.get_AK_Object().is_Alarm_Signal());
        AppCompatActivity details = expand(main);
        assertTrue(details(details, R.id.fragment_container2) instanceof AlarmStateFragment);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsDetailsBesideTheTiles() throws Exception {
        start(saving(OBJECT));
        MainActivity main = launch();
        assertTrue(details(main, R.id.fragment_container2) instanceof MessageListFragment);
        click(main.findViewById(R.id.fire_image));
        Fragment fire = details(main, R.id.fragment_container2);
        assertTrue(fire instanceof FireStateFragment);
        assertEquals(3, cellCount((DynamicTable) main.findViewById(R.id.fire_tbl)));
    }

    static TextView cell(DynamicTable table, int index) {
        // Row index / 8, column index % 8; for example, index 10 is row 1, column 2.
        android.view.ViewGroup row = (android.view.ViewGroup) table.getChildAt(index / 8);
        return (TextView) row.getChildAt(index % 8);
    }

    static int cellCount(DynamicTable table) {
        int n = 0;
        // Adds up the cells of every row.
        for (int i = 0; i < table.getChildCount(); i++)
            n += ((android.view.ViewGroup) table.getChildAt(i)).getChildCount();
        return n;
    }
}
