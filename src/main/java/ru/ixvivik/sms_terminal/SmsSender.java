/*
 * Sends one text SMS through the default SmsManager and asks for two broadcasts, SMS_SENT and
 * SMS_DELIVERED, which SmsReceiver turns into toasts or handler calls. A true result only means
 * the message was handed to the system; a failed send or delivery is reported later through those
 * broadcasts.
 */
package ru.ixvivik.sms_terminal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

////////////////////////////////////////////////////////////////////////////////////
//
//
//  SmsSender
//
//  Отправщик СМС – часть приложения, осуществляющая следующие функции:
//  - передача СМС сообщений через GSM сеть
//
//
////////////////////////////////////////////////////////////////////////////////////


public class SmsSender
{
    private Context m_Context;

    // Конструктор
    protected SmsSender(Context context)
    {
        m_Context = context;
    }

    // Отправка СМС сообщения
    public boolean OnSendSMS(String phone, String text)
    {
        // Without a context nothing is attempted and no toast can be shown, so the method just
        // returns false.
        if (m_Context != null)
        {
            SmsManager sms_manager = SmsManager.getDefault();

            // Проверка на доступность модуля
            if (sms_manager != null)
            {
                try
                {
                    // Both PendingIntents use request code 0 but differ by action, so they remain
                    // two separate broadcasts.
                    PendingIntent SmsSentIntent = PendingIntent.getBroadcast(m_Context, 0, new Intent("ru.ixvivik.sms_terminal.SMS_SENT"), 0); 
                    PendingIntent SmsDeliveryIntent = PendingIntent.getBroadcast(m_Context, 0, new Intent("ru.ixvivik.sms_terminal.SMS_DELIVERED"), 0);
                    sms_manager.sendTextMessage(phone, null, text, SmsSentIntent, SmsDeliveryIntent);
                    return true;
                }
                catch (IllegalArgumentException e)
                {
                    // В случае если параметры отправки неверные
                    String msg = "Исключение: неверные параметры SMS";
                    // After logging, control falls through to the toast below and the method
                    // returns false.
                    Log.e("SmsSender", msg, e);
                }
            }

            String msg = "Невозможно отправить SMS";
            Log.d("SmsSender", msg);

            // Выведем сообщение
            Toast toast = Toast.makeText(m_Context, msg, Toast.LENGTH_LONG);
            toast.show();
        }
        return false;
    }
}
