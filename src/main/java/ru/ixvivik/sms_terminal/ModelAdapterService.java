/*
 * Bridges the shared ApplicationModel to Android as a sticky, unbound service: settings
 * persistence, SMS traffic, a WebSocket link, alarm signals and delayed actions. Events from SMS
 * and WebSocket callbacks are posted as messages to SelfHandler, so the model is only touched on
 * that handler's thread. Model changes ask for a save; SelfHandler snapshots the settings and
 * hands them to BackgroundHandler, which writes JSON to external storage and copies it to internal
 * storage. Settings load synchronously in onCreate. While m_isLoaded is false, SMS events are
 * queued and network events are dropped.
 */
package ru.ixvivik.sms_terminal;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;

import ru.ixvivik.library.DataTime;
import ru.ixvivik.sms_terminal.model.AK_Message;
import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class ModelAdapterService extends Service {

    /**
     * Set at the very end of onCreate and cleared in onDestroy, so static callers see a handler
     * only while the service is fully set up.
     */
    private static ModelAdapterService s_This = null;

    public ModelAdapterService() {
        super();
    }

    /**
     * Returns null before onCreate finishes, after onDestroy, or when the device lacks telephony,
     * because m_SmsReceivingHandler is only created in that case.
     */
    static ISmsReceivingHandler getSmsReceivingHandler() {
        return (s_This != null) ? s_This.m_SmsReceivingHandler : null;
    }

    public interface IWebConnectionEventsHandler {
        void onClosed(String details);

        void onFailure(String details);

        void onMessage(String data);

        void onMessage(byte[] data);

        void onOpened(String details);
    }

    public interface ISmsReceivingHandler {
        void HandleNoDelivery(String details);

        void HandleNoSent(String details);

        boolean HandleReceiveSMS(String phone, String body);
    }

    /**
     * The ordinal is carried in Message.arg1 of tag -5 messages and mapped back with
     * values()[arg1], so reordering constants is safe but both sides must use this enum.
     */
    private enum NET_MSG_TYPE {
        Opened, Closed, Failure, Message, MessageBinary,
    }

    /**
     * Carried as arg1 of tag -4 messages, mapped back the same way as NET_MSG_TYPE.
     */
    private enum SMS_MSG_TYPE {
        Message, NoSent, NoDelivery,
    }

    /**
     * Payload for tag -4 messages; m_phone is null for NoSent and NoDelivery reports, which only
     * use m_data.
     */
    private static final class SMS_Message {
        String m_phone;
        String m_data;
        public SMS_Message(String phone, String data) {
            m_phone = phone;
            m_data = data;
        }
    }

    /**
     * False while settings are being applied, so a model change raised by set_Saving cannot
     * schedule a save, and SMS and network events are held back.
     */
    private volatile boolean m_isLoaded;
    /**
     * Marks a save already scheduled on SelfHandler, so repeated change notifications within the
     * 500 ms delay coalesce into a single write.
     */
    private volatile boolean m_MustSave;
    private volatile DataTime m_DataTime;
    private ApplicationModel m_Model;
    private ApplicationModel.IModelAdapter m_ModelAdapter;

    private ISmsReceivingHandler m_SmsReceivingHandler;
    private SmsSender m_OnSendSmsListener; // Класс для отправки смс
    private Signalizator m_OnSignalListener; // Класс для управления сигналами
    private WebSocketConnection m_WebConnection;

    /**
     * Holds SMS events that arrive before loading completes; capacity is 10, and
     * ArrayBlockingQueue.add throws IllegalStateException when it is full.
     */
    private volatile ArrayBlockingQueue<SMS_Message> m_SMS_Queue;

    private volatile BackgroundHandler m_BackgroundHandler; // Для фоновой загрузки и сохранения настроек
    private volatile Looper m_BackgroundLooper; // Для фоновой загрузки и сохранения настроек
    private volatile SelfHandler m_SelfHandler; // Для отложенной обработки сообщений

    /**
     * Runs on the HandlerThread created in onCreate, so file reads and writes stay off the main
     * thread.
     */
    private static final class BackgroundHandler extends Handler {
        // приемник сообщений для событий
        private ModelAdapterService m_Owner;
        public BackgroundHandler(ModelAdapterService owner, Looper looper) {
            super(looper);
            m_Owner = owner;
        }
        @Override
        public void handleMessage(Message msg) {
            m_Owner.onBackgroundHandleMessage(msg);
        }
    }

    private static final class SelfHandler extends Handler {
        // приемник сообщений для событий
        private ModelAdapterService m_Owner;
        /**
         * The no-looper Handler constructor binds to the calling thread's looper; created in
         * onCreate, this is the service's main thread.
         */
        public SelfHandler(ModelAdapterService owner) {
            m_Owner = owner;
        }
        @Override
        public void handleMessage(Message msg) {
            m_Owner.onSelfHandleMessage(msg);
        }
    }

    /**
     * Each callback only logs and reposts the event as tag -5 with the event type in arg1, so the
     * model reacts on SelfHandler's thread whatever thread the connection calls from.
     */
    private final class WebConnectionEventsHandler implements IWebConnectionEventsHandler {
        @Override
        public void onOpened(String details) {
            Log.d("ModelAdapterService", "onOpened " + details);
            Message slf_msg = m_SelfHandler.obtainMessage(-5, NET_MSG_TYPE.Opened.ordinal(), 0, details);
            m_SelfHandler.sendMessage(slf_msg);
        }

        @Override
        public void onClosed(String details) {
            Log.d("ModelAdapterService", "onClosed " + details);
            Message slf_msg = m_SelfHandler.obtainMessage(-5, NET_MSG_TYPE.Closed.ordinal(), 0, details);
            m_SelfHandler.sendMessage(slf_msg);
        }

        @Override
        public void onFailure(String details) {
            Log.d("ModelAdapterService", "onFailure " + details);
            Message slf_msg = m_SelfHandler.obtainMessage(-5, NET_MSG_TYPE.Failure.ordinal(), 0, details);
            m_SelfHandler.sendMessage(slf_msg);
        }

        @Override
        public void onMessage(String data) {
            Log.d("ModelAdapterService", "onMessage " + data);
            Message slf_msg = m_SelfHandler.obtainMessage(-5, NET_MSG_TYPE.Message.ordinal(), 0, data);
            m_SelfHandler.sendMessage(slf_msg);
        }

        @Override
        public void onMessage(byte[] data) {
            // data.toString() on an array logs its identity hash, not the bytes; the binary
            // payload is posted, but onSelfHandleMessage only acts on the text, Opened, Closed and
            // Failure types.
            Log.d("ModelAdapterService", "onMessageBin " + data.toString());
            Message slf_msg = m_SelfHandler.obtainMessage(-5, NET_MSG_TYPE.MessageBinary.ordinal(), 0, data);
            m_SelfHandler.sendMessage(slf_msg);
        }
    }

    /**
     * Reports SMS events through tag -4 messages; HandleReceiveSMS returns whether the message was
     * queued on SelfHandler, or false if phone or body is null.
     */
    private final class SmsReceivingHandler implements ISmsReceivingHandler {
        @Override
        public boolean HandleReceiveSMS(String phone, String body) {
            boolean res = false;
            if(phone!=null && body!=null) {
                Message slf_msg = m_SelfHandler.obtainMessage(-4, SMS_MSG_TYPE.Message.ordinal(), 0, new SMS_Message(phone, body));
                res = m_SelfHandler.sendMessage(slf_msg);
            }
            return res;
        }
        @Override
        public void HandleNoSent(String details) {
            Message slf_msg = m_SelfHandler.obtainMessage(-4, SMS_MSG_TYPE.NoSent.ordinal(), 0, new SMS_Message(null, details));
            m_SelfHandler.sendMessage(slf_msg);
        }
        @Override
        public void HandleNoDelivery(String details) {
            Message slf_msg = m_SelfHandler.obtainMessage(-4, SMS_MSG_TYPE.NoDelivery.ordinal(), 0, new SMS_Message(null, details));
            m_SelfHandler.sendMessage(slf_msg);
        }
    }

    /**
     * Implementation handed to the model in onCreate; signal calls are forwarded to Signalizator
     * and silently ignored once onDestroy has nulled it.
     */
    private final class ModelAdapter implements ApplicationModel.IModelAdapter {
        @Override
        public void OnMustSave() {
            // Does not save immediately; it schedules a delayed save through OnSaveModel.
            OnSaveModel();
        }
        @Override
        public void OnVisibleUI(boolean visibleUI) {
            if (m_OnSignalListener != null)
                m_OnSignalListener.OnVisibleUI(visibleUI);
        }
        @Override
        public void OnNewExchangeEvent(AK_Object obj, AK_Object.LogRecord log_rec, boolean new_msg_signal) {
            if (m_OnSignalListener != null)
                m_OnSignalListener.OnNewExchangeEvent(obj, log_rec, new_msg_signal);
        }
        @Override
        public void OnPowerDownSignal(AK_Object obj) {
            if (m_OnSignalListener != null)
                m_OnSignalListener.OnPowerDownSignal(obj);
        }
        @Override
        public void OnAlarmSignal(AK_Object obj) {
            if (m_OnSignalListener != null)
                m_OnSignalListener.OnAlarmSignal(obj);
        }
        @Override
        public void OnFireSignal(AK_Object obj) {
            if (m_OnSignalListener != null)
                m_OnSignalListener.OnFireSignal(obj);
        }
        @Override
        public void OnGuardSignal(AK_Object obj, boolean armed) {
            if (m_OnSignalListener != null)
                m_OnSignalListener.OnGuardSignal(obj, armed);
        }
        @Override
        public void OnChangeConnectSignal(AK_Object obj, boolean connected) {
            if (m_OnSignalListener != null)
                m_OnSignalListener.OnChangeConnectSignal(obj, connected);
        }
        @Override
        public void OnCallMedicSignal(AK_Object obj) {
            if (m_OnSignalListener != null)
                m_OnSignalListener.OnCallMedicSignal(obj);
        }
        @Override
        public void OnCallPoliceSignal(AK_Object obj) {
            if (m_OnSignalListener != null)
                m_OnSignalListener.OnCallPoliceSignal(obj);
        }
        @Override
        public void OnCallFiremanSignal(AK_Object obj) {
            if (m_OnSignalListener != null)
                m_OnSignalListener.OnCallFiremanSignal(obj);
        }
        @Override
        public void OnUpdateSignals() {
            if (m_OnSignalListener != null)
                m_OnSignalListener.OnUpdateSignals();
        }
        @Override
        public void OnStopSignal() {
            if (m_OnSignalListener != null)
                m_OnSignalListener.OnStopSignal();
        }

        @Override
        public String getTimeStamp() {
            // Null only if called before onCreate assigned m_DataTime.
            return (m_DataTime != null) ? m_DataTime.get_CurrentDataTime() : null;
        }
        @Override
        public String getTextMessageType(AK_Message.TYPE type) {
            // Looks up the localized label by enum ordinal in a string-array resource; for a
            // 3-item array, ordinal 3 or a null type (offset -1) yields null instead of an index
            // exception.
            String[] list = getResources().getStringArray(R.array.TextMessageType);
            int offset = (type != null) ? type.ordinal() : -1;
            return (list != null && offset >= 0 && offset < list.length) ? list[offset] : null;
        }
        @Override
        public String getTextMessageResult(AK_Object.RESULT result) {
            String[] list = getResources().getStringArray(R.array.TextMessageResult);
            int offset = (result != null) ? result.ordinal() : -1;
            return (list != null && offset >= 0 && offset < list.length) ? list[offset] : null;
        }
        @Override
        public String getTextMessageField(AK_Message.FIELD field) {
            String[] list = getResources().getStringArray(R.array.TextMessageField);
            int offset = (field != null) ? field.ordinal() : -1;
            return (list != null && offset >= 0 && offset < list.length) ? list[offset] : null;
        }
        @Override
        public String getTextMessageBlock(AK_Message.BLOCK_TYPE block) {
            String[] list = getResources().getStringArray(R.array.TextMessageBlock);
            int offset = (block != null) ? block.ordinal() : -1;
            return (list != null && offset >= 0 && offset < list.length) ? list[offset] : null;
        }
        @Override
        public String getTextMessageArmState(boolean armed) {
            String[] list = getResources().getStringArray(R.array.TextMessageArmState);
            // false maps to item 0 and true to item 1; a one-item array gives null for true.
            int offset = (armed ? 1 : 0);
            return (list != null && offset < list.length) ? list[offset] : null;
        }
        @Override
        public String getTextMessagePowerState(boolean on) {
            String[] list = getResources().getStringArray(R.array.TextMessagePowerState);
            int offset = (on ? 1 : 0);
            return (list != null && offset < list.length) ? list[offset] : null;
        }
        @Override
        public boolean BeginDelayedAction(int action_tag, int arg1, int arg2, Object arg3, long delayMillis) {
            boolean res = false;
            if(action_tag!=-2 && action_tag!=-3) {
                Message msg = m_SelfHandler.obtainMessage(action_tag, arg1, arg2, arg3);
                // A zero delay posts immediately; otherwise the message is delivered after
                // delayMillis on SelfHandler's thread.
                res = (delayMillis == 0) ? m_SelfHandler.sendMessage(msg) : m_SelfHandler.sendMessageDelayed(msg, delayMillis);
            }
            return res;
        }
        @Override
        public void EndDelayedAction(int action_tag) {
            // removeMessages cancels every pending message with this tag, not just the latest one.
            if(action_tag!=-2 && action_tag!=-3)
                m_SelfHandler.removeMessages(action_tag);
        }
        @Override
        public boolean IsAvailableSMSChannel() {
            // False on devices without telephony, where onCreate never creates the sender.
            return (m_OnSendSmsListener != null);
        }
        @Override
        public boolean SendSMS(String phone, String body) {
            return (m_OnSendSmsListener != null) ? m_OnSendSmsListener.OnSendSMS(phone, body) : false;
        }

        @Override
        public void OpenWebConn(final String conn_url, int delay_ms) {
            // Uses a 20000 ms period by default; its meaning is left to WebSocketConnection.
            OpenWebConn(conn_url, 20000, delay_ms);
        }
        public void OpenWebConn(final String conn_url, final int period_ms, final int delay_ms) {
            if(delay_ms == 0) {
                // Any existing connection is closed first, so at most one connection is held; an
                // empty or null URL therefore just closes.
                CloseWebConn();
                if (m_WebConnection == null && conn_url != null && !conn_url.isEmpty()) {
                    m_WebConnection = new WebSocketConnection(new WebConnectionEventsHandler(), conn_url, period_ms);
                    Log.d("ModelAdapterService", "OpenWebConn " + conn_url + ((m_WebConnection == null) ? "=false" : "=true"));
                }
            }
            else {
                Log.d("ModelAdapterService", "OpenWebConn (Delayed) " +  conn_url);
                // The delayed path reopens through the zero-delay branch, so it also closes
                // whatever connection exists at that later moment.
                m_SelfHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Not after onDestroy, which has let the adapter go.
                        if (m_ModelAdapter != null) OpenWebConn(conn_url, period_ms, 0);
                    }
                }, delay_ms);
            }
        }
        @Override
        public void CloseWebConn() {
            if(m_WebConnection != null) {
                Log.d("ModelAdapterService", "CloseWebConn");
                m_WebConnection.Close();
            }
            // Cleared even when already null, so after this call the service holds no connection.
            m_WebConnection = null;
        }

        @Override
        public boolean SendWebConn(ApplicationModel.Action command) {
            if(m_WebConnection != null && command != null) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    // NON_NULL omits null properties from the outgoing JSON; a serialization or
                    // send exception is logged and reported as false.
                    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

                    String str = mapper.writeValueAsString(command);
                    Log.d("ModelAdapterService", "SendWebConn " + str);
                    return m_WebConnection.Send(str);
                }
                catch (Exception e) {
                    Log.w("ModelAdapterService", "SendWebConn Error", e);
                }
            }
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the service through static accessors and the
        // model instead.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent and
        // flags are ignored.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d("ModelAdapterService", "onCreate begin");
        Toast.makeText(getApplicationContext(), "OKO Terminal Started", Toast.LENGTH_SHORT).show();
        super.onCreate();

        m_DataTime = new DataTime(true);
        m_MustSave = false;

        m_SMS_Queue = new ArrayBlockingQueue<SMS_Message>(10, false);

        // Must be created on the main thread before the background thread and adapter, because the
        // adapter and event handlers post to it.
        m_SelfHandler = new SelfHandler(this);
        // Начать фоновый поток
        HandlerThread thread = new HandlerThread("BackgroundHandlerThread");
        thread.start();
        // Получить Looper из очереди и создать приемник сообщений
        m_BackgroundLooper = thread.getLooper();
        // getLooper blocks until the HandlerThread has prepared its looper, so the handler is
        // valid right away.
        m_BackgroundHandler = new BackgroundHandler(this, m_BackgroundLooper);

        m_ModelAdapter = new ModelAdapter();

        // Without telephony, the SMS sender and receiver stay null and a localized error toast is
        // shown.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            m_OnSendSmsListener = new SmsSender(getApplicationContext());
            m_SmsReceivingHandler = new SmsReceivingHandler();
        }
        else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.E0001), Toast.LENGTH_LONG).show();
        }

        // Создать класс для управления сигналами
        m_OnSignalListener = new Signalizator(getApplicationContext());

        m_Model = CreatorApplication.getModel();
        // The adapter is attached before loading, so change notifications during set_Saving reach
        // OnSaveModel, where m_isLoaded suppresses them.
        m_Model.set_ModelAdapter(m_ModelAdapter);

        // Загрузка настроек модели
        OnLoadModel();

        // Published last, so getSmsReceivingHandler returns null until loading has finished.
        s_This = this;
        Log.d("ModelAdapterService", "onCreate end");
    }

    @Override
    public void onDestroy() {
        Log.d("ModelAdapterService", "onDestroy begin");
        // Detached first so the model stops calling into a service being torn down, and the
        // delayed OpenWebConn runnable sees a null adapter and does nothing.
        m_Model.rem_ModelAdapter();
        m_ModelAdapter = null;
        m_SmsReceivingHandler = null;
        m_OnSendSmsListener = null; // Класс для отправки смс
        m_OnSignalListener = null; // Класс для управления сигналами
        s_This = null;

        // Сохранение настроек модели
        if(m_MustSave) {
            // A save still waiting in SelfHandler's 500 ms delay would never run after
            // destruction, so it is written synchronously here.
            m_MustSave = false;
            ApplicationModel.ModelSaving saving = m_Model.get_Saving();
            if(saving != null) {
                // Выполнить в текущем потоке фоновый обработчик, чтобы завершить сохранение настроек модели
                SaveSaving(saving);
            }
        }
        // Завершить фоновый поток; a save already queued there is written first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) m_BackgroundLooper.quitSafely();
        else m_BackgroundLooper.quit();

        // The connection is closed but m_WebConnection is not cleared.
        if (m_WebConnection != null) m_WebConnection.Close();
        Log.d("ModelAdapterService", "onDestroy end");
        Toast.makeText(getApplicationContext(), "OKO Terminal Closed", Toast.LENGTH_SHORT).show();
    }

    private void ApplyModelSaving(ApplicationModel.ModelSaving saving) {
        Log.d("ModelAdapterService", "ApplyModelSaving");
        // Held false while set_Saving runs, so notifications it raises do not schedule a save of
        // what was just loaded.
        m_isLoaded = false;
        // On null, meaning neither file loaded, a -2 message is posted to write the model's
        // current default settings.
        if (saving != null) {
            m_Model.set_Saving(saving);
            Log.d("ModelAdapterService", "Loaded удачно");
        } else {
            // Неудачная загрузка сохранить по умолчанию
            m_SelfHandler.sendEmptyMessage(-2);
            Log.d("ModelAdapterService", "Loaded неудачно -> Сохранение");
        }
        // Set even after a failed load, so queued SMS and later events are processed from here on.
        m_isLoaded = true;
    }

    // загрузка настроек модели в текущем потоке и их применение
    private void OnLoadModel() {
        // Runs synchronously on the calling thread; from onCreate this reads files on the main
        // thread before any events are handled.
        Log.d("ModelAdapterService", "OnLoadModel");
        m_isLoaded = false;
        ApplyModelSaving(LoadSaving());
    }

    // фон. сохранение настроек модели
    private void OnSaveModel() {
        Log.d("ModelAdapterService", "OnSaveModel");
        // Example: five changes within 500 ms produce one -2 message; the first sets m_MustSave
        // and the rest are skipped until the -2 handler clears it.
        if (m_isLoaded && !m_MustSave) {
            m_MustSave = true;
            // Выполнить отложенный обработчик, чтобы сохранить настройки модели
            m_SelfHandler.sendEmptyMessageDelayed(-2, 500);
        }
    }

    // обработчик главного потока
    private void onSelfHandleMessage(Message msg) {
        // Dispatches on msg.what: -2 save, -3 apply loaded settings, -4 SMS events, -5 network
        // events, anything else to the model's delayed-action handler.
        Log.d("ModelAdapterService", "onSelfHandleMessage " + msg.toString());
        int action_tag = msg.what;
        if(action_tag == -2) {
            // Cleared before taking the snapshot, so a change arriving after this point schedules
            // a fresh save.
            m_MustSave = false;
            ApplicationModel.ModelSaving saving = m_Model.get_Saving();
            if (saving != null) {
                // The snapshot is handed to the background thread, keeping file I/O off this
                // thread.
                Message bg_msg = m_BackgroundHandler.obtainMessage(-2, 0, 0, saving);
                m_BackgroundHandler.sendMessage(bg_msg);
            }
        }
        else if(action_tag == -3) {
            // The object is the result of the background LoadSaving, possibly null, which leads
            // ApplyModelSaving to save defaults.
            ApplyModelSaving((ApplicationModel.ModelSaving)msg.obj);
        }
        else if(action_tag == -4) {
            if (m_isLoaded) {
                // arg1 is trusted to be a valid ordinal; all senders here use SMS_MSG_TYPE
                // ordinals.
                SMS_MSG_TYPE type = SMS_MSG_TYPE.values()[msg.arg1];
                SMS_Message sms = (SMS_Message) msg.obj;
                if (sms != null) {
                    if (type == SMS_MSG_TYPE.Message)
                        m_Model.HandleReceiveSMS(sms.m_phone, sms.m_data);
                    else if (type == SMS_MSG_TYPE.NoSent)
                        m_Model.HandleNoSent(sms.m_data);
                    else if (type == SMS_MSG_TYPE.NoDelivery)
                        m_Model.HandleNoDelivery(sms.m_data);
                }
                // Each handled event drains at most one queued item, reposted as type Message with
                // what -4, so a backlog of n items empties over n further dispatches.
                sms = m_SMS_Queue.poll();
                if (sms != null) {
                    Message slf_msg = m_SelfHandler.obtainMessage(-4, SMS_MSG_TYPE.Message.ordinal(), 0, sms);
                    m_SelfHandler.sendMessage(slf_msg);
                }
            } else {
                // Before loading completes the event is queued instead of handled; an 11th queued
                // item throws from add.
                SMS_Message sms = (SMS_Message) msg.obj;
                if (sms != null)
                    m_SMS_Queue.add(sms);
            }
        }
        else if(action_tag == -5) {
            // Network events arriving before loading completes are dropped, not queued.
            if(m_isLoaded) {
                NET_MSG_TYPE type = NET_MSG_TYPE.values()[msg.arg1];
                if(type == NET_MSG_TYPE.Message) {
                    String str = (String) msg.obj;
                    if (str != null && !str.isEmpty()) {
                        try {
                            ObjectMapper mapper = new ObjectMapper();
                            // The text frame is parsed as a CommonRecAction; malformed JSON is
                            // logged and ignored.
                            ApplicationModel.CommonRecAction rec_action = mapper.readValue(str, ApplicationModel.CommonRecAction.class);
                            if (rec_action != null)
                                m_Model.HandleReceiveNetMessage(rec_action);
                        }
                        catch (Exception e) {
                            Log.w("ModelAdapterService", "NetMessage Error parsing ", e);
                        }
                    }
                }
                else if(type == NET_MSG_TYPE.Opened) {
                    m_Model.HandleNetOpened((String)msg.obj);
                }
                else if(type == NET_MSG_TYPE.Closed) {
                    m_Model.HandleNetClosed((String)msg.obj);
                }
                else if(type == NET_MSG_TYPE.Failure) {
                    m_Model.HandleNetFailure((String)msg.obj);
                }
            }
        }
        else {
            // Tags from BeginDelayedAction arrive here with their original arg1, arg2 and obj.
            CreatorApplication.getModel().OnDelayedHandler(action_tag, msg.arg1, msg.arg2, msg.obj);
        }
    }

    // обработчик фонового потока
    private void onBackgroundHandleMessage(Message msg) {
        // Serialized on the background looper, so saves and loads never overlap each other.
        Log.d("ModelAdapterService", "onBackgroundHandleMessage " + msg.toString());
        int action_tag = msg.what;
        if(action_tag == -2) {
            ApplicationModel.ModelSaving saving = (ApplicationModel.ModelSaving)msg.obj;
            if(saving != null)
                SaveSaving(saving);
        }
        else if(action_tag == -3) {
            // The load result is posted back to SelfHandler as -3, so the model is updated on the
            // main thread.
            ApplicationModel.ModelSaving saving = LoadSaving();
            Message slf_msg = m_SelfHandler.obtainMessage(-3, 0, 0, saving);
            m_SelfHandler.sendMessage(slf_msg);
        }
    }

    // фон. метод сохранения настроек модели в файл (одновременно сохранение в SD-карту и дополнение внутренним хранилищем)
    public boolean SaveSaving(ApplicationModel.ModelSaving saving) {
        // Returns true if either the external write or the internal fallback write succeeded; the
        // result of the internal copy is ignored.
        boolean res = false;
        if(saving != null) {
            File file = null;
            try {
                // External storage is tried first when it is mounted and writable; on success the
                // internal file becomes a byte copy of it.
                if (isExternalStorageGood()) {
                    Log.d("ModelAdapterService", "external_dir SaveSaving");
                    file = getExternalFilePath("saving.json");
                    if (SaveModelSavingToFile(file, saving))
                        res = true;
                }
                // сделать копию для дополнения внутренним хранилищем ...
                if(res) {
                    Log.d("ModelAdapterService", "internal_dir CopySaving");
                    File file_copy = getInternalFilePath("saving.json");
                    CopyFile(file, file_copy);
                }
                else {
                    // Reached when external storage is unusable or its write failed, so at least
                    // the internal file is attempted.
                    Log.d("ModelAdapterService", "internal_dir SaveSaving");
                    file = getInternalFilePath("saving.json");
                    if (SaveModelSavingToFile(file, saving))
                        res = true;
                }
            }
            catch (Exception e) {
                Log.w("ModelAdapterService", "SaveSaving Some Error", e);
            }
        }
        return res;
    }

    // фон. метод загрузки настроек модели из файла (сначала из SD-карты, затем из внутреннего хранилища, если не загружено из SD-карты)
    public ApplicationModel.ModelSaving LoadSaving() {
        // Returns null when neither location yields a parsed object; an external file that fails
        // to parse falls back to the internal one.
        ApplicationModel.ModelSaving saving = null;
        try {
            File file;
            if (isExternalStorageGood()) {
                Log.d("ModelAdapterService", "external_dir Load");
                file = getExternalFilePath("saving.json");
                saving = LoadModelSavingFromFile(file);
            }
            if (saving == null) {
                Log.d("ModelAdapterService", "internal_dir Load");
                file = getInternalFilePath("saving.json");
                saving = LoadModelSavingFromFile(file);
            }
        } catch (Exception e) {
            Log.w("ModelAdapterService", "LoadObjectsFromStorage Some Error", e);
        }
        return saving;
    }

    // SD-карта
    public static boolean isExternalStorageGood() {
        // Checks that the storage is mounted and that the public storage root is writable,
        // although files go to the app-specific external directory.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
               && Environment.getExternalStorageDirectory().canWrite();
    }
    // Внутреннее хранилище
    public File getInternalFilePath(String file_name) {
        return new File(getFilesDir(), file_name);
    }
    // SD-карта
    public File getExternalFilePath(String file_name) {
        // Passing null asks for the app's root external files directory.
        return new File(getExternalFilesDir(null), file_name);
    }

    public static boolean CopyFile(File source, File dest) {
        // Returns true after creating dest even when source does not exist, so true does not
        // guarantee that any data was copied.
        boolean res = false;
        if(source != null && dest != null) {
            try {
                // An existing dest is overwritten from the start by FileOutputStream, because it
                // is opened without append.
                if (!dest.exists())
                    dest.createNewFile();
                if (source.exists()) {
                    InputStream src = new FileInputStream(source);
                    OutputStream dst = new FileOutputStream(dest);
                    byte[] buf = new byte[1024];
                    int len;
                    try {
                        // Copies in 1024-byte chunks until read returns -1 at end of file.
                        while ((len = src.read(buf)) > 0) {
                            dst.write(buf, 0, len);
                        }
                    } finally {
                        src.close();
                        dst.close();
                    }
                }
                res = true;
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return res;
    }

    private ApplicationModel.ModelSaving LoadModelSavingFromFile(File file) {
        // Returns null for a null or missing file, and for any parse or read error, which is
        // logged.
        ApplicationModel.ModelSaving saving = null;
        if (file != null) {
            if (file.exists()) {
                Log.d("ModelAdapterService", "File begin load");
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    saving = mapper.readValue(file, ApplicationModel.ModelSaving.class);
                    if (saving == null) {
                        Log.d("ModelAdapterService", "Saving NOT loaded");
                    } else {
                        Log.d("ModelAdapterService", "Saving loaded");
                    }
                }
                catch (Exception e) {
                    Log.w("ModelAdapterService", "Saving Error loading " + file, e);
                }
            }
            else {
                Log.d("ModelAdapterService", "Saving File Not Exist");
            }
        }
        return saving;
    }

    private boolean SaveModelSavingToFile(File file, ApplicationModel.ModelSaving saving) {
        boolean res = false;
        if (file != null && saving != null) {
            Log.d("ModelAdapterService", "File save begin");
            try {
                ObjectMapper mapper = new ObjectMapper();
                // Uses a default mapper, so null properties are written, unlike the NON_NULL
                // mapper in SendWebConn; the file is overwritten in full.
                mapper.writeValue(file, saving);
                Log.d("ModelAdapterService", "Saving saved");
                res = true;
            } catch (Exception e) {
                Log.w("ModelAdapterService", "Saving Error saving " + file, e);
            }
        }
        return res;
    }
}
