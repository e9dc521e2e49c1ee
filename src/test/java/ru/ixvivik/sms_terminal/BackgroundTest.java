/*
 * Exercises the service side of the app with no screen open. It covers loading and saving
 * saving.json, the SMS command queue with its sent and delivery reports, incoming replies,
 * notifications, the alarm melody, the home-screen widget and the boot receiver. Each test builds
 * a saving from OBJECT and starts the service, then acts through the model, SMS or broadcasts.
 * Checks read toasts, the object's log, the saved files and Robolectric's shadows of the system
 * services.
 */
package ru.ixvivik.sms_terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.telephony.SmsManager;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import ru.ixvivik.sms_terminal.model.AK_Object;

/** The background jobs, B1 to B10 of the job list (B6 and B7 have tests of their own). */
public class BackgroundTest extends AppTestBase {

    @Test
    public void processStartAsksForTheServiceWhichLoadsAndSaves() throws Exception {
        // The request to start the service is already recorded before the test calls start().
        assertEquals(ModelAdapterService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        AK_Object ak = start(saving(OBJECT));
        assertEquals("OKO Terminal Started", ShadowToast.getTextOfLatestToast());
        assertEquals("Дом", ak.get_Name());
        assertTrue(model.IsAvailableSMSChannel());
        ak.set_Name("Гараж");
        // The file is read right after onDestroy with no wait, so closing must already have
        // written the new name.
        service.onDestroy();
        assertEquals("OKO Terminal Closed", ShadowToast.getTextOfLatestToast());
        assertTrue(savedJson().contains("\"Name\":\"Гараж\""));
    }

    @Test
    public void withoutTelephonyThereIsNoSmsChannel() throws Exception {
        // Telephony is switched off after freshModel enabled it and before the service starts and
        // checks for it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
        AK_Object ak = start(saving(OBJECT));
        assertEquals("Нет модуля телефонии: SMS-канал недоступен", ShadowToast.getTextOfLatestToast());
        assertFalse(model.IsAvailableSMSChannel());
        ak.SystemStatus();
        // With no channel, nothing goes out even after the send delay, and the object stays ready
        // instead of waiting for a reply.
        sendQueued();
        assertNull(lastSms());
        assertTrue(ak.is_Ready());
    }

    @Test
    public void changesAreSavedOnceAfterHalfASecond() throws Exception {
        AK_Object ak = start(saving(OBJECT));
        ak.set_Name("Гараж");
        ak.set_Password("777");
        // 400 ms of looper time plus 200 ms of real time is still short of the 500 ms delay, so
        // neither change is in the file yet.
        idleFor(400);
        Thread.sleep(200);
        assertFalse(savedJson().contains("Гараж"));
        // Both changes arrive in one write, and the password "777" is stored padded to six digits
        // as "000777".
        saved("\"Name\":\"Гараж\",\"AK_Number\":1,\"Format\":2,\"Password\":\"000777\"");
    }

    @Test
    public void loadingFallsBackFromTheCardToTheInternalCopyAndThenToDefaults() throws Exception {
        // With the card mounted, its copy is tried first; its broken JSON makes loading fall back
        // to the internal copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(ModelAdapterService.isExternalStorageGood());
        File card = new File(app.getExternalFilesDir(null), "saving.json");
        File internal = new File(app.getFilesDir(), "saving.json");
        Files.write(card.toPath(), "{broken".getBytes(StandardCharsets.UTF_8));
        Files.write(internal.toPath(), saving(OBJECT).getBytes(StandardCharsets.UTF_8));
        start(null);
        assertEquals("Дом", model.get_AK_Object().get_Name());
        model.get_AK_Object().set_Name("Гараж");
        saved(internal, "Гараж");
        // After a change, the card copy is written too, so it holds the new name.
        assertTrue(read(card).contains("Гараж"));
    }

    @Test
    public void withNoSavingTheDefaultsAreSaved() throws Exception {
        start(null);
        // With no file at all, the defaults, with no objects, are written back.
        saved("{\"AK_Savings\":[]");
        assertTrue(savedJson().startsWith("{\"AK_Savings\":[]"));
    }

    @Test
    public void commandIsLoggedAndKeepsTheObjectBusyUntilItsReply() throws Exception {
        AK_Object ak = start(saving(OBJECT));
        // The first two requests are accepted and the third is refused. After the delay, the first
        // goes out as KS, and the next (KO) goes only after the reply frees the object.
        assertTrue(ak.SystemStatus());
        assertTrue(ak.GuardStatus());
        assertFalse(ak.TemperaturesStatus());
        sendQueued();
        assertEquals("KS", lastSms().getText());
        assertEquals(AK_Object.LOG_RECORD_TYPE.Command, ak.get_LogRecord(0).m_Type);
        assertEquals("Контроль системы", ak.get_LogRecord(0).m_Description);
        assertEquals("Контроль системы", ShadowToast.getTextOfLatestToast());
        assertFalse(ak.is_Ready());
        receiveSms(PHONE, "AK1:Sistema:O1:S1:P1:V1:N0");
        sendQueued();
        assertEquals("KO", lastSms().getText());
    }

    @Test
    public void failedSendOrDeliveryRetriesOnTheOtherPhoneAndALateReportPasses() throws Exception {
        // A second object, with its own AK number and phone, stands beside the two-phone object
        // selected as current.
        String dacha = OBJECT.replace("Дом", "Дача").replace("\"AK_Number\":1", "\"AK_Number\":12")
                .replace(PHONE, "5550000");
        AK_Object ak = start(saving(ProtocolTest.TWO_PHONES, dacha));
        ak.SystemStatus();
        sendQueued();
        report("ru.ixvivik.sms_terminal.SMS_SENT", Activity.RESULT_OK);
        assertEquals("Сообщение отправлено", ShadowToast.getTextOfLatestToast());
        // A failed send resends to the other phone after the queue delay and notes the failure on
        // the previous log record.
        report("ru.ixvivik.sms_terminal.SMS_SENT", SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        sendQueued();
        assertEquals(PHONE2, lastSms().getDestinationAddress());
        assertEquals("Ошибка отправки", ak.get_LogRecord(1).m_Details);
        // A failed delivery report marks the newest record.
        report("ru.ixvivik.sms_terminal.SMS_DELIVERED", Activity.RESULT_CANCELED);
        assertEquals("Ошибка доставки", ak.get_LogRecord(0).m_Details);
        receiveSms(PHONE, "AK1:Sistema:O1:S1:P1:V1:N0");
        assertTrue(ak.is_Ready());
        String last = ak.get_LogRecord(0).m_Description;
        // Once the reply has freed the object, a late delivery report leaves the log head and the
        // ready state unchanged.
        report("ru.ixvivik.sms_terminal.SMS_DELIVERED", Activity.RESULT_CANCELED);
        assertEquals(last, ak.get_LogRecord(0).m_Description);
        assertTrue(ak.is_Ready());
    }

    void report(String action, int code) {
        // An ordered broadcast lets the test set the initial result code, which the report
        // receiver reads as the outcome of the send or the delivery.
        app.sendOrderedBroadcast(new Intent(action), null, null, null, code, null, null);
        idle();
    }

    @Test
    public void receivedSmsIsLoggedAndShown() throws Exception {
        AK_Object ak = start(saving(OBJECT));
        receiveSms(PHONE, "AK1:Sistema:O1:S1:P1:V1:N0");
        assertEquals("Принято сообщение: Система", ShadowToast.getTextOfLatestToast());
        AK_Object.LogRecord rec = ak.get_LogRecord(0);
        assertEquals("Система", rec.m_Description);
        // The SMS arrived on sub-channel 0.
        assertEquals(0, rec.m_SubChannel);
        assertTrue(rec.m_Details.contains("Охрана: под охраной"));
        assertTrue(ak.is_New_Massage_Signal());
    }

    @Test
    public void alarmNotifiesOnlyWhileNoScreenIsShown() throws Exception {
        start(saving(OBJECT));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        receiveSms(PHONE, "AK1:Trevoga:R1:Z3");
        // Notification 100 is posted for the alarm while no activity is shown, together with the
        // model signal broadcast.
        Notification n = shadowOf(nm).getNotification(100);
        assertNotNull(n);
        assertEquals("Новых событий: 1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "ru.ixvivik.sms_terminal.MODEL_SIGNAL".equals(i.getAction())));
        launch();
        // Launching the main screen cancels it, and a later fire alarm posts none while the screen
        // is up.
        assertEquals(0, shadowOf(nm).size());
        receiveSms(PHONE, "AK1:Pozhar:R2:Z5");
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void alarmPlaysTheMelodyAtTheSetVolumeUntilStopped() throws Exception {
        // Every media source is given a 1000 ms duration so the player can start in the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start(saving(OBJECT).replace("\"Volume\":0", "\"Volume\":50"));
        receiveSms(PHONE, "AK1:Trevoga:R1:Z3");
        MediaPlayer player = player();
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // For volume 50, 1 - ln 51 / ln 100 = 1 - 3.9318 / 4.6052, which is about 0.146.
        assertEquals(1 - Math.log(51) / Math.log(100), shadowOf(player).getLeftVolume(), 1e-4);
        model.OnStopSignal();
        assertNull(player());
    }

    MediaPlayer player() throws Exception {
        // Reaches, through private fields, the Signalizator the service uses as its signal
        // listener and that object's player; it is null once the signal stops.
        Field f = ModelAdapterService.class.getDeclaredField("m_OnSignalListener");
        f.setAccessible(true);
        Object signalizator = f.get(service);
        Field p = Signalizator.class.getDeclaredField("m_Player");
        p.setAccessible(true);
        return (MediaPlayer) p.get(signalizator);
    }

    @Test
    public void widgetShowsTheSummaryAndOpensTheApp() throws Exception {
        start(saving(OBJECT));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget is created after the service started, so it first shows the icons for an
        // object with no known state.
        int id = widgets.createWidget(OkoAppWidget.class, R.layout.oko_app_widget);
        assertEquals(R.drawable.ic_objects_states_24dp, icon(widgets, id, R.id.alarm_imageview));
        assertEquals(R.drawable.ic_power_off_24dp, icon(widgets, id, R.id.power_imageview));
        receiveSms(PHONE, "AK1:Sistema:O1:S1:P1:V1:N0");
        receiveSms(PHONE, "AK1:Trevoga:R1:Z3");
        assertEquals(R.drawable.ic_alarm_24dp, icon(widgets, id, R.id.alarm_imageview));
        assertEquals(R.drawable.ic_power_on_24dp, icon(widgets, id, R.id.power_imageview));
        assertEquals(R.drawable.ic_lock_24dp, icon(widgets, id, R.id.armed_imageview));
        widgets.getViewFor(id).findViewById(R.id.alarm_imageview).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // A tap on the alarm icon opens MainActivity with 2 in the widget extra.
        assertEquals(2, tap.getIntExtra("ru.ixvivik.sms_terminal.START_ACTIVITY_WIDGET_ARG", 0));
    }

    static int icon(ShadowAppWidgetManager widgets, int id, int view) {
        // Reads the resource id of the drawable shown in one of the widget's image views.
        return shadowOf(((ImageView) widgets.getViewFor(id).findViewById(view)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bootReceiverIsRegistered() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(shadowOf(app).getReceiversForIntent(boot).stream().anyMatch(r -> r instanceof StartSystemReceiver));
        // Only the registration is checked; delivering the broadcast must not throw.
        app.sendBroadcast(boot);
        idle();
    }
}
