/*
 * Drives the settings screens through Robolectric: open builds SettingsActivity, clicks a row of
 * the user or object list and uses the screen returned by expand. Edits go through dialogs found
 * by fragment tag with dialog(), whose fields are filled in before the positive button is pressed.
 * Each test then checks the model or the AK_Object and, where a value is stored, the saved text
 * through saved(). The tests cover the tablet layout, volume, object list, login, server settings,
 * the object's common settings, large object numbers, phones, parts groups and relays.
 */
package ru.ixvivik.sms_terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.ixvivik.custom_views.DynamicTable;
import ru.ixvivik.sms_terminal.model.AK_Object;

/** The settings' jobs, S1 to S8 of the job list. */
public class SettingsTest extends AppTestBase {

    /** Opens a row of the settings list (user rows 0..3, then object rows) on a phone. */
    AppCompatActivity open(int list, int row) {
        // setup() takes the activity through create, start and resume, so the lists are laid out
        // before a row is clicked.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        clickItem((ListView) settings.findViewById(list), row);
        return expand(settings);
    }

    static Dialog edit(AppCompatActivity screen, String tag, int edit_id, String text) {
        Dialog dlg = dialog(screen, tag);
        ((EditText) dlg.findViewById(edit_id)).setText(text);
        return dlg;
    }

    static void longClick(ListView list, int position) {
        // Calls the long-click listener directly with a view built by the adapter, passing the
        // position as the id, then idles so the confirmation dialog gets shown.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsTheSettingsScreenBesideTheList() throws Exception {
        start(saving(OBJECT));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.listObjectSettings);
        clickItem(list, 1);
        assertTrue(details(settings, R.id.frameDetails) instanceof PhoneSettingsFragment);
        // getCurrent reads the drawable for the row's present state: the clicked row has the
        // highlight colour and the other row colour 0.
        assertEquals(0xFF00838F, ((ColorDrawable) list.getChildAt(1).getBackground().getCurrent()).getColor());
        assertEquals(0, ((ColorDrawable) list.getChildAt(0).getBackground().getCurrent()).getColor());
        // The phone screen beside the list shows OBJECT's single phone.
        assertEquals(1, ((ListView) settings.findViewById(R.id.items_list)).getAdapter().getCount());
    }

    @Test
    public void volumeIsSavedWhenTheScreenCloses() throws Exception {
        start(saving(OBJECT));
        AppCompatActivity screen = open(R.id.listUserSettings, 0);
        ((SeekBar) screen.findViewById(R.id.volume_bar)).setProgress(70);
        screen.getSupportFragmentManager().beginTransaction()
                .remove(details(screen, R.id.frameDetails)).commitNow();
        assertEquals(70, model.get_Volume());
        saved("\"Volume\":70");
    }

    @Test
    public void objectsAreAddedSelectedAndDeleted() throws Exception {
        start(saving(OBJECT));
        AppCompatActivity screen = open(R.id.listUserSettings, 1);
        // The new object gets number 2, password "123456", format 2 and 16 parts, as checked
        // below.
        shadowOf(screen).clickMenuItem(R.id.action_add_object_lat_lng);
        press(edit(screen, "ObjectsSettingsFragment", R.id.add_object_edit_name, "Офис"), AlertDialog.BUTTON_POSITIVE);
        AK_Object added = model.get_AK_Object();
        assertEquals(2, model.get_AK_Object_Count());
        assertEquals("Офис", added.get_Name());
        assertEquals(2, (int) added.get_AK_Number());
        assertEquals("123456", added.get_Password());
        assertEquals(2, added.get_Format());
        assertEquals(16, added.get_PartsCount());
        ListView list = screen.findViewById(R.id.objects_list_view);
        clickItem(list, 0);
        assertEquals(0, model.indexOf_cur_AK_Object());
        // Long-clicking the added object in row 1 and confirming deletes it, leaving only the
        // first object.
        longClick(list, 1);
        press(dialog(screen, "ObjectsSettingsFragment"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, model.get_AK_Object_Count());
        assertEquals("Дом", model.get_AK_Object().get_Name());
    }

    @Test
    public void loginIsSavedOnEnter() throws Exception {
        start(saving(OBJECT));
        AppCompatActivity screen = open(R.id.listUserSettings, 2);
        EditText login = screen.findViewById(R.id.auth_login_edit);
        login.setText("demo");
        // The login is taken on the Enter key-down event alone, with no dialog involved.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("demo", model.get_Login());
        saved("\"Login\":\"demo\"");
    }

    @Test
    public void serverAddressPortAndSwitch() throws Exception {
        // Starts with an empty server address and the server disabled, so the address, port and
        // enable switch are each set through rows 0, 1 and 2.
        start(saving("demo", "", false, OBJECT));
        AppCompatActivity screen = open(R.id.listUserSettings, 3);
        ListView list = screen.findViewById(R.id.listSettingsPane);
        clickItem(list, 0);
        press(edit(screen, "ServerSettingsFragment", R.id.server_addr_edit_text, "127.0.0.1"), AlertDialog.BUTTON_POSITIVE);
        clickItem(list, 1);
        press(edit(screen, "ServerSettingsFragment", R.id.server_port_edit_text, "1"), AlertDialog.BUTTON_POSITIVE);
        clickItem(list, 2);
        press(dialog(screen, "ServerSettingsFragment"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(model.is_ServerEnable());
        assertEquals("ws://127.0.0.1:1", model.get_ServerURL());
        saved("\"ServerParams\":{\"Addr\":\"127.0.0.1\",\"Port\":\"1\",\"Enable\":true}");
    }

    @Test
    public void objectNameNumberPasswordTypeAndNet() throws Exception {
        AK_Object ak = start(saving("demo", "127.0.0.1:1", true, OBJECT));
        AppCompatActivity screen = open(R.id.listObjectSettings, 0);
        ListView list = screen.findViewById(R.id.fcs_listview);
        String tag = "CommonSettingsFragment";
        clickItem(list, 0);
        press(edit(screen, tag, R.id.ak_name, "Склад"), AlertDialog.BUTTON_POSITIVE);
        clickItem(list, 1);
        press(edit(screen, tag, R.id.ak_number, "7"), AlertDialog.BUTTON_POSITIVE);
        clickItem(list, 2);
        press(edit(screen, tag, R.id.ak_password, "4321"), AlertDialog.BUTTON_POSITIVE);
        clickItem(list, 3);
        Dialog type = dialog(screen, tag);
        ((ListView) type.findViewById(R.id.message_list)).setItemChecked(0, true);
        press(type, AlertDialog.BUTTON_POSITIVE);
        clickItem(list, 4);
        press(dialog(screen, tag), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Склад", ak.get_Name());
        assertEquals(7, (int) ak.get_AK_Number());
        // The entered "4321" is stored left-padded with zeros to six digits.
        assertEquals("004321", ak.get_Password());
        assertEquals(1, ak.get_Format());
        assertTrue(ak.is_NetEnable());
        // The title begins with the object number, a dash and the name.
        assertTrue(screen.getTitle().toString().startsWith("7 - Склад / "));
    }

    @Test
    public void objectNumberAbove32767IsKeptShownSentAndAnswered() throws Exception {
        AK_Object ak = start(saving(OBJECT));
        AppCompatActivity screen = open(R.id.listObjectSettings, 0);
        clickItem((ListView) screen.findViewById(R.id.fcs_listview), 1);
        // 40000 is above 32767, the largest short, and must survive as the full number in storage,
        // title, replies and commands.
        press(edit(screen, "CommonSettingsFragment", R.id.ak_number, "40000"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(40000, (int) ak.get_AK_Number());
        assertTrue(screen.getTitle().toString().startsWith("40000 - Дом / "));
        receiveSms(PHONE, "AK40000:Sistema:O1:S1:P1:V1:N0");
        assertTrue(ak.get_FullPartsState().is_Armed());
        // The format-0 message carries the number in its second field, here 40000.
        receiveSms(PHONE, "2:123456-40000-001-008-001-000-000");
        assertEquals("Сообщение ОКО-2", ak.get_LogRecord(0).m_Description);
        ak.set_Format(0);
        ak.SystemStatus();
        sendQueued();
        // The format-0 command carries 40000 where the default object carries 00001.
        assertEquals("2:123456-40000-008-001-000-000", lastSms().getText());
    }

    @Test
    public void phonesAreAddedEditedAndDeleted() throws Exception {
        // The first phone is saved with SIM 1, so the edit below can be checked to keep it.
        AK_Object ak = start(saving(OBJECT.replace("\"Send_SIM\":0", "\"Send_SIM\":1")));
        AppCompatActivity screen = open(R.id.listObjectSettings, 1);
        String tag = "PhoneSettingsFragment";
        shadowOf(screen).clickMenuItem(R.id.action_to_interface);
        // The menu item adds a phone with PHONE2, making two phones.
        press(edit(screen, tag, R.id.edit_phone_number, PHONE2), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, ak.get_PhoneCount());
        assertEquals(PHONE2, ak.get_Phone(1).get_PhoneNumber());
        ListView list = screen.findViewById(R.id.items_list);
        clickItem(list, 0);
        press(edit(screen, tag, R.id.edit_phone_number, "5550000"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("5550000", ak.get_Phone(0).get_PhoneNumber());
        // Editing the number leaves the phone's SIM choice at 1.
        assertEquals(1, ak.get_Phone(0).get_SendSIM());
        longClick(list, 1);
        press(dialog(screen, tag), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, ak.get_PhoneCount());
    }

    @Test
    public void partsGroupDialogTogglesPartsInTheMask() throws Exception {
        StringBuilder parts = new StringBuilder();
        // Adds parts 4 to 16, inserted just before the Reles key, so the object has 16 parts and
        // the table has 16 cells.
        for (int i = 4; i <= 16; i++)
            parts.append(",{\"Number\":").append(i).append(",\"State\":\"None\"}");
        AK_Object ak = start(saving(OBJECT.replace("\"None\"}],\"Reles\"", "\"None\"}" + parts + "],\"Reles\"")));
        AppCompatActivity screen = open(R.id.listObjectSettings, 2);
        String tag = "PartsGroupSettingsFragment";
        clickItem((ListView) screen.findViewById(R.id.items_list), 0);
        Dialog dlg = dialog(screen, tag);
        DynamicTable table = dlg.findViewById(R.id.edit_parts_group_parts_dyn_list);
        assertEquals(16, MainScreenTest.cellCount(table));
        // Black text marks a part in the group: group 0 starts with parts 1 and 3, cells 0 and 2,
        // and clicking toggles a cell.
        assertEquals(0xFF000000, MainScreenTest.cell(table, 2).getCurrentTextColor());
        MainScreenTest.cell(table, 0).performClick();
        MainScreenTest.cell(table, 1).performClick();
        assertEquals(0xFF000000, MainScreenTest.cell(table, 1).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, MainScreenTest.cell(table, 0).getCurrentTextColor());
        // On the 320 dp phone the 8th column lies whole inside the dialog.
        for (int i : new int[] {7, 15}) {
            // The visible rectangle of cells 7 and 15 must be as wide as the cell itself, meaning
            // the cell is not clipped.
            TextView cell = MainScreenTest.cell(table, i);
            Rect shown = new Rect();
            assertTrue(cell.getGlobalVisibleRect(shown));
            assertEquals(cell.getWidth(), shown.width());
            cell.performClick();
        }
        press(dlg, AlertDialog.BUTTON_POSITIVE);
        // Cell i is bit i: after removing cell 0 and adding cells 1, 7 and 15 while cell 2 stays,
        // the mask is bits 1, 2, 7 and 15.
        assertEquals(0b1000000010000110, ak.get_PartsGroup(0).get_PartsIndexMask());
        clickItem((ListView) screen.findViewById(R.id.items_list), 0);
        dlg = dialog(screen, tag);
        table = dlg.findViewById(R.id.edit_parts_group_parts_dyn_list);
        // Toggling off all four selected cells would leave an empty group, so the confirm is
        // refused with a toast and the mask stays unchanged.
        for (int i : new int[] {1, 2, 7, 15})
            MainScreenTest.cell(table, i).performClick();
        press(dlg, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0b1000000010000110, ak.get_PartsGroup(0).get_PartsIndexMask());
        assertEquals("Должен быть быть отмечен хотябы 1 раздел!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newGroupBeyondThePartsStartsWithNone() throws Exception {
        // Removes parts 2 and 3, so the object has only part 1 and a new group starts with no part
        // marked.
        AK_Object ak = start(saving(OBJECT.replace(",{\"Number\":2,\"State\":\"None\"},{\"Number\":3,\"State\":\"None\"}", "")));
        AppCompatActivity screen = open(R.id.listObjectSettings, 2);
        shadowOf(screen).clickMenuItem(R.id.action_to_interface);
        press(dialog(screen, "PartsGroupSettingsFragment"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Должен быть быть отмечен хотябы 1 раздел!", ShadowToast.getTextOfLatestToast());
        // Confirming the empty new group is refused, so the object still has one group.
        assertEquals(1, ak.get_PartsGroupCount());
    }

    @Test
    public void editingARelayKeepsItsNumber() throws Exception {
        AK_Object ak = start(saving(OBJECT));
        AppCompatActivity screen = open(R.id.listObjectSettings, 3);
        clickItem((ListView) screen.findViewById(R.id.items_list), 0);
        Dialog dlg = dialog(screen, "ReleSettingsFragment");
        // The edit dialog opens with the relay's number, 3, and confirming unchanged keeps it, as
        // the "RZ 3" command shows.
        assertEquals("3", ((EditText) dlg.findViewById(R.id.edit_rele_control_number)).getText().toString());
        press(dlg, AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, ak.get_ReleControl(0).get_ReleNumber());
        ak.get_ReleControl(0).On();
        sendQueued();
        assertEquals("RZ 3", lastSms().getText());
        shadowOf(screen).clickMenuItem(R.id.action_plus);
        press(dialog(screen, "ReleSettingsFragment"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, ak.get_ReleControlCount());
        // A relay added without a name gets "Реле" plus its position, here 2.
        assertEquals("Реле 2", ak.get_ReleControl(1).get_Name());
        clickItem((ListView) screen.findViewById(R.id.items_list), 0);
        // 99999999999 does not fit an int, so the edit is refused with a toast and the relay keeps
        // number 3.
        relay(screen, "Ворота", "99999999999");
        assertEquals("Номер должен быть >= 1 !", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ak.get_ReleControl(0).get_ReleNumber());
    }

    @Test
    public void movingARelayOffASharedOneKeepsItAndAMoveOntoAUsedOneIsSaved() throws Exception {
        // Removes OBJECT's relay and its state, so the relay list starts empty.
        AK_Object ak = start(saving(OBJECT.replace("{\"Name\":\"Ворота\",\"ReleNumber\":3}", "")
                .replace("\"Reles\":[{\"Number\":3,\"State\":\"None\"}]", "\"Reles\":[]")));
        AppCompatActivity screen = open(R.id.listObjectSettings, 3);
        ListView list = screen.findViewById(R.id.items_list);
        shadowOf(screen).clickMenuItem(R.id.action_plus);
        relay(screen, "Ворота", "2");
        shadowOf(screen).clickMenuItem(R.id.action_plus);
        // Both relays now use relay number 2.
        relay(screen, "Свет", "2");
        clickItem(list, 0);
        // Moving the first relay to 7 must leave the second on relay 2, able to send commands and
        // keep its state.
        relay(screen, "Ворота", "7");
        Dialog dlg = rowDialog(R.id.rele_image, R.id.items_list, 1, "ReleFragment");
        click(dlg.findViewById(R.id.on_rele_btn));
        sendQueued();
        assertEquals("RZ 2", lastSms().getText());
        receiveSms(PHONE, "OK");
        assertTrue(ak.get_ReleControl(1).get_ReleState().is_On());
        clickItem(list, 1);
        // Moving the second relay onto 7, already used by the first, is allowed; its row shows
        // ":7" and the new number is saved.
        relay(screen, "Свет", "7");
        assertTrue(((TextView) list.getChildAt(1).findViewById(android.R.id.text2)).getText().toString().endsWith(":7"));
        saved("{\"Name\":\"Свет\",\"ReleNumber\":7}");
    }

    static void relay(AppCompatActivity screen, String name, String number) {
        // Fills the name through edit and then the number in the same dialog before confirming.
        Dialog dlg = edit(screen, "ReleSettingsFragment", R.id.edit_rele_control_name, name);
        ((EditText) dlg.findViewById(R.id.edit_rele_control_number)).setText(number);
        press(dlg, AlertDialog.BUTTON_POSITIVE);
    }
}
