package ru.ixvivik.sms_terminal;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

////////////////////////////////////////////////////////////////////////////////////
//
//  Signalizator
//
// Класс сигнализатора - устройство для индикации сообщений о событиях
//  (уведомления, всплывающие сообщения и звуковые сигналы).
//
////////////////////////////////////////////////////////////////////////////////////

public class Signalizator
{
    /**
     * The context is used for broadcasts, notifications, toasts and sound. Every public method
     * does nothing when it is null.
     */
    private Context m_Context;

    /**
     * Counts notifications issued while the UI was hidden. The number is appended to the
     * notification text and is reset to 0 only by cancelNotificationAll.
     */
    private int m_NotifyCount = 0;

    /**
     * At most one player exists. A new alarm releases the previous one, and OnStopSignal releases
     * it as well.
     */
    private MediaPlayer m_Player;

    /**
     * While true, sendNotification skips the status-bar notification but still plays the alarm
     * melody.
     */
    private boolean m_VisibleUI = false;

    // Конструктор
    protected Signalizator(Context context)
    {
        m_Context = context;
    }

    // Установить видимость графического интерфейса
    public void OnVisibleUI(boolean visible)
    {
        m_VisibleUI = visible;
    }

    // Обновление видимости сигналов тревоги
    public void OnUpdateSignals()
    {
        if (m_Context != null)
        {
            // The broadcast carries no extras, so it only tells listeners that the signal state
            // changed.
            Intent model_intent = new Intent("ru.ixvivik.sms_terminal.MODEL_SIGNAL");
            m_Context.sendBroadcast(model_intent);
        }
    }

    // Сброс (отключение) всех сигналов тревоги
    public void OnStopSignal()
    {
        cancelNotificationAll(); // Отключить уведомления   
    }

    // Новое событие для адреса объекта АК
    public void OnNewExchangeEvent(AK_Object object, AK_Object.LogRecord log_rec, boolean signal)
    {
        if (m_Context != null && log_rec != null)
        {
            // Вывод информации в Toast
            if (log_rec.m_Type == AK_Object.LOG_RECORD_TYPE.Result)
            {
                // Обработка СМС с результатами мониторинга
                Toast toast = Toast.makeText(m_Context, log_rec.m_Details, Toast.LENGTH_LONG);
                toast.show();
            }
            else if (log_rec.m_Type == AK_Object.LOG_RECORD_TYPE.Command)
            {
                // Обработка СМС с командой перевода в режим охраны/снятие с охраны
                Toast toast = Toast.makeText(m_Context, log_rec.m_Description, Toast.LENGTH_LONG);
                toast.show();
            }
            else if (log_rec.m_Type == AK_Object.LOG_RECORD_TYPE.FaultAKNumber)
            {
                // Сообщение о недостоверности полученного сообщения - неправильный номер АК
                String[] str_faults = m_Context.getResources().getStringArray(R.array.FaultStrings);
                // FaultStrings is indexed by the RESULT ordinal, so reordering either the enum or
                // the array changes the shown text. An index outside the array shows no toast.
                int index = AK_Object.RESULT.FaultAKNumber.ordinal();
                if (str_faults != null && index >= 0 && index < str_faults.length)
                {
                    String text = str_faults[index];
                    Toast toast = Toast.makeText(m_Context, text, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(m_Context, "Принято сообщение: " + log_rec.m_Description, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    // Индикация отсутствия питания объекта
    public void OnPowerDownSignal(AK_Object object)
    {
        OnUpdateSignals();
        // Notify types are 0 power down, 1 attack, 2 fire, 3 guard off, 4 guard on, 5 disconnected
        // and 6 connected.
        sendNotification(object, 0);
    }

    // Индикация события "НАПАДЕНИЕ"
    public void OnAlarmSignal(AK_Object object)
    {
        OnUpdateSignals();
        sendNotification(object, 1);
    }

    // Индикация события "ПОЖАР"
    public void OnFireSignal(AK_Object object)
    {
        OnUpdateSignals();
        sendNotification(object, 2);
    }

    // Индикация смены режима охраны
    public void OnGuardSignal(AK_Object object, boolean on_guard)
    {
        OnUpdateSignals();
        sendNotification(object, on_guard ? 4 : 3);
    }

    // Индикация смены состояния соединения
    public void OnChangeConnectSignal(AK_Object object, boolean connected)
    {
        OnUpdateSignals();
        // Types 5 and 6 fail the notify_type < 5 test and have no melody, so only the broadcast
        // takes effect.
        sendNotification(object, connected ? 6 : 5);
    }

    // Вызов телефона скорой помощи
    public void OnCallMedicSignal(AK_Object object)
    {
    }

    // Вызов телефона полиции
    public void OnCallPoliceSignal(AK_Object object)
    {
    }

    // Вызов телефона пожарной части
    public void OnCallFiremanSignal(AK_Object object)
    {
    }

    // Получение идентификатора ресурса с мелодией
    private int getMelodyResourceID(int notify_type)
    {
        // Only attack and fire have a melody. -1 means none and is filtered out by the resource >=
        // 0 check.
        if (notify_type == 1 || notify_type == 2)
        {
            return R.raw.alarm_sound;
        }
        else
        {
            return -1;
        }
    }

    // Даём знать миру о сигнальном событии
    private void sendNotification(AK_Object object, int notify_type)
    {
        Log.d("OkoSignalHandler", "sendNotification (" + String.valueOf(notify_type) + ")");
        if (m_Context != null)
        {
            ApplicationModel model = CreatorApplication.getModel();
            Resources resources = m_Context.getResources();

            if (!m_VisibleUI && notify_type < 5)
            {
                // Если приложение выведено на первый план, то не уведомляем!
                m_NotifyCount++;

                // Intent, который выполнится при нажатии на уведомление
                Intent intent = new Intent(m_Context, MainActivity.class);
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for
                // MainActivity.
                PendingIntent pi = PendingIntent.getActivity(m_Context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                NotificationCompat.Builder notification = new NotificationCompat.Builder(m_Context);
                notification.setContentIntent(pi).setSmallIcon(R.drawable.stat_notify_alarm)
                      .setContentTitle(resources.getString(R.string.notify_title))
                      .setContentText(resources.getString(R.string.notify_text) + " " + m_NotifyCount)
                      .setTicker(resources.getString(R.string.notify_ticker))
                      .setWhen(System.currentTimeMillis())
                      .setAutoCancel(true);

                NotificationManager nm = (NotificationManager)m_Context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 100 makes each call replace the previous notification instead of
                // stacking, so the counter in the text shows how many events arrived.
                nm.notify(100, notification.build());
            }

            int resource = getMelodyResourceID(notify_type);
            if (resource >= 0)
            {
                // Without a model the volume stays 0, and no sound is played.
                int volume = 0;

                if (model != null)
                {
                    volume = model.get_Volume();
                }

                if (volume > 0)
                {
                    // Releasing first makes a repeated alarm restart the melody instead of playing
                    // a second copy over it.
                    if (m_Player != null)
                    {
                        m_Player.release(); // Прекращаем предыдущий плеер вне зависимости от его текущего состояния
                        m_Player = null;
                    }
                    if (m_Player == null)
                    {
                        m_Player = MediaPlayer.create(m_Context, resource);

                        // Коэффициент громкости по логарифмической шкале
                        float rate = (float)(1.0 - Math.log(101 - volume) / Math.log(100));
                        // For a volume v of 0..100, rate = 1 - ln(101 - v) / ln(100). So v = 100
                        // gives 1.0, v = 91 gives 0.5, v = 50 gives about 0.146, and v = 1 gives
                        // 0.
                        m_Player.setVolume(rate, rate);
                        // The melody repeats until OnStopSignal or the next attack or fire signal
                        // releases the player.
                        m_Player.setLooping(true); // цикличность!
                        m_Player.start();
                    }
                }
            }
        }
    }

    // Отключаем все уведомления
    private void cancelNotificationAll()
    {
        Log.d("OkoSignalHandler", "cancelNotificationAll");
        // The count is reset even without a context, so the next notification counts from 1.
        m_NotifyCount = 0;
        if (m_Context != null)
        {
            NotificationManager nm = (NotificationManager)m_Context.getSystemService(Context.NOTIFICATION_SERVICE);
            // This cancels every notification of the app, not only id 100.
            nm.cancelAll(); // Отменить уведомления
            if (m_Player != null)
            {
                m_Player.release(); // Прекращаем плеер вне зависимости от его текущего состояния
                m_Player = null;
            }
        }
    }
}
