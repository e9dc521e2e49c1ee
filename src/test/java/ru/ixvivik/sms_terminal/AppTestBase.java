/*
 * Shared Robolectric fixture for the app's tests. Before each test it puts a new ApplicationModel
 * into CreatorApplication's static field, turns on the telephony feature and clears the last sent
 * SMS, so these do not carry over between tests. start() writes saving.json and creates
 * ModelAdapterService. The other helpers drive screens, dialogs and list rows, and most call
 * idle() so posted work runs before the next assertion. Delayed work, such as the save and send
 * delays, is run by advancing the main looper's clock with idleFor.
 */
package ru.ixvivik.sms_terminal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

/** The host's part for the tests: a fresh model, a device with telephony, the service created. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * PHONE is the number of the object in OBJECT; PHONE2 is a second number for objects with two
     * phones.
     */
    static final String PHONE = "5551234";
    static final String PHONE2 = "5559876";
    /** One v5 object "Дом", AK 1, phone PHONE, parts 1 and 2 undefined, as in saving.json. */
    static final String OBJECT = "{\"Name\":\"Дом\",\"AK_Number\":1,\"Format\":2,\"Password\":\"123456\","
            + "\"AnswerTimeout\":10000,\"NetEnabled\":false,\"Phones\":[{\"Phone\":\"" + PHONE + "\",\"Send_SIM\":0}],"
            + "\"PartsGroups\":[{\"Name\":\"G1\",\"PartsMask\":5}],\"ReleControls\":[{\"Name\":\"Ворота\",\"ReleNumber\":3}],"
            + "\"Parts\":[{\"Number\":1,\"State\":\"None\"},{\"Number\":2,\"State\":\"None\"},{\"Number\":3,\"State\":\"None\"}],"
            + "\"Reles\":[{\"Number\":3,\"State\":\"None\"}],\"TampersMask\":0,\"Fault\":0,\"Net220V\":\"None\",\"Accumulator\":\"None\",\"ExtPower\":\"None\","
            + "\"WorkPhone\":-1,\"balance_variant\":-1,\"new_massage_signal\":false,\"power_down_signal\":false,"
            + "\"disarm_signal\":false,\"alarm_signal\":false,\"fire_signal\":false,\"disconnect_signal\":false,\"MessageLog\":[]}";
    /** The same object with the Internet channel enabled. */
    static final String NET_OBJECT = OBJECT.replace("\"NetEnabled\":false", "\"NetEnabled\":true");

    /**
     * Set afresh for each test by freshModel and start.
     */
    Application app;
    ApplicationModel model;
    ModelAdapterService service;

    @Before
    public void freshModel() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Setting the private static field directly means getModel returns an empty model instead
        // of whatever the field held before.
        Field f = CreatorApplication.class.getDeclaredField("s_Model");
        f.setAccessible(true);
        f.set(null, new ApplicationModel());
        model = CreatorApplication.getModel();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Until this test sends something, lastSms() returns null, which tests use to prove
        // nothing was sent.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** A saving.json with the given objects, no server. */
    static String saving(String... objects) {
        // Empty login and server address, with the server disabled.
        return saving("", "", false, objects);
    }

    static String saving(String login, String addr, boolean enable, String... objects) {
        // Current_AK is 0 when there is at least one object and -1 when there are none; saving()
        // yields "AK_Savings":[] with "Current_AK":-1.
        return "{\"AK_Savings\":[" + String.join(",", objects) + "],\"Authorization\":{\"Login\":\"" + login
                + "\"},\"ServerParams\":{\"Addr\":\"" + addr + "\",\"Port\":\"\",\"Enable\":" + enable
                + "},\"Logging_Mask\":4095,\"Volume\":0,\"Current_AK\":" + (objects.length > 0 ? 0 : -1) + "}";
    }

    /** Writes saving.json where the service loads it from, then lets the host create the service. */
    AK_Object start(String saving_json) throws Exception {
        // With null, no file is written, so the service loads whatever the test placed itself, or
        // nothing.
        if (saving_json != null)
            Files.write(savingFile().toPath(), saving_json.getBytes(StandardCharsets.UTF_8));
        // create() runs the service's onCreate, which loads the file; idle() then runs the work it
        // posted, before the current object is read.
        service = Robolectric.buildService(ModelAdapterService.class).create().get();
        idle();
        return model.get_AK_Object();
    }

    File savingFile() {
        // Picks the file in the external files directory when external storage is good, otherwise
        // the one in internal files.
        return ModelAdapterService.isExternalStorageGood()
                ? new File(app.getExternalFilesDir(null), "saving.json") : new File(app.getFilesDir(), "saving.json");
    }

    String savedJson() throws Exception {
        return read(savingFile());
    }

    static String read(File file) throws Exception {
        // A missing file reads as an empty string, so contains() checks on it just fail rather
        // than throw.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Runs the save delay (500 ms), then waits for the background thread to write json_part to file. */
    static void saved(File file, String json_part) throws Exception {
        idleFor(600);
        // The write happens on another thread, which idling the looper does not wait for; this
        // polls up to 50 times at 20 ms, about one second.
        for (int i = 0; i < 50 && !read(file).contains(json_part); i++)
            Thread.sleep(20);
        // The failure message is the file's contents.
        assertTrue(read(file), read(file).contains(json_part));
    }

    void saved(String json_part) throws Exception {
        saved(savingFile(), json_part);
    }

    MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    MainActivity launch() {
        // The launcher intent the system would use, so MainActivity starts as it would from the
        // home screen.
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Launches the app, taps a tile of the main screen and opens its screen on a phone. */
    AppCompatActivity openTile(int tile) {
        MainActivity main = launch();
        click(main.findViewById(tile));
        // On a phone, the tile click only starts another activity, so it must be built from the
        // recorded intent.
        return expand(main);
    }

    /** Opens a tile's screen on a phone, taps a row of its list and returns the dialog it opens. */
    Dialog rowDialog(int tile, int list, int row, String tag) {
        AppCompatActivity details = openTile(tile);
        clickItem((ListView) details.findViewById(list), row);
        return dialog(details, tag);
    }

    /** Opens a phone's details screen from the intent that MainActivity started. */
    static AppCompatActivity expand(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The activity class is chosen from the started intent's component name; any name not
        // ending in SettingsExpanderActivity opens ExpanderActivity.
        Class<? extends AppCompatActivity> cls = intent.getComponent().getClassName().endsWith("SettingsExpanderActivity")
                ? SettingsExpanderActivity.class : ExpanderActivity.class;
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static Fragment details(AppCompatActivity activity, int container) {
        idle();
        // Idling first lets pending fragment transactions commit, so the container holds the
        // current fragment.
        return activity.getSupportFragmentManager().findFragmentById(container);
    }

    static Dialog dialog(AppCompatActivity activity, String tag) {
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static void clickItem(ListView list, int position) {
        // A fresh row view comes from the adapter with no view to recycle, and the position
        // doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static void click(View view) {
        view.performClick();
        idle();
    }

    static void press(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    static int iconTop(TextView view) {
        // Index 1 of the compound drawables is the top one; the shadow gives the resource it was
        // loaded from.
        return shadowOf(view.getCompoundDrawables()[1]).getCreatedFromResId();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the sending delay (1 s) of a queued command. */
    static void sendQueued() {
        // 1100 ms covers the one-second delay with a margin.
        idleFor(1100);
    }

    static ShadowSmsManager.TextSmsParams lastSms() {
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** An SMS from phone with its text in parts, as the system delivers it: GSM deliver PDUs in UCS-2. */
    void receiveSms(String phone, String... parts) {
        Object[] pdus = new Object[parts.length];
        for (int n = 0; n < parts.length; n++) {
            // Each part becomes one GSM deliver PDU in hex text: fixed leading octets, the
            // sender's digit count and address type 81, then the swapped digit pairs.
            StringBuilder pdu = new StringBuilder("0004");
            pdu.append(String.format("%02X81", phone.length()));
            // An odd digit count is padded with F. For example, 5551234 has 7 digits and becomes
            // 5551234F, which the loop writes as 551532F4.
            String digits = phone.length() % 2 == 1 ? phone + "F" : phone;
            for (int i = 0; i < digits.length(); i += 2)
                pdu.append(digits.charAt(i + 1)).append(digits.charAt(i));
            // Protocol id 00 and coding scheme 08 (UCS-2), then a fixed service-centre timestamp.
            pdu.append("0008").append("62211131000000");
            byte[] text = parts[n].getBytes(StandardCharsets.UTF_16BE);
            // The user-data length is in bytes and must fit two hex digits. For example, "OK" is 4
            // bytes, giving 04 followed by 004F004B.
            pdu.append(String.format("%02X", text.length));
            for (byte b : text)
                pdu.append(String.format("%02X", b));
            // Turns each pair of hex digits back into one byte of the PDU.
            byte[] bytes = new byte[pdu.length() / 2];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
            pdus[n] = bytes;
        }
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus);
        // Tells the receiver to parse the PDUs in the GSM format.
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        idle();
    }
}
