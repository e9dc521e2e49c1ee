package ru.ixvivik.sms_terminal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

////////////////////////////////////////////////////////////////////////////////////
//
//
//  SmsReceiver
//
//  Приёмник СМС – часть приложения, осуществляющая следующие функции:
//  - приём СМС сообщений и передача их обработчику
//  - обработка отчётов об отправке и доставке СМС сообщений
//
//
////////////////////////////////////////////////////////////////////////////////////

public class SmsReceiver extends BroadcastReceiver
{
    /**
     * TargetApi only silences lint. The M-only createFromPdu call is guarded by the runtime SDK
     * check below.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("SmsReceiver", "onReceive");

        // Получаем Action, с которым вызван BroadcastReceiver:
        String action = intent.getAction();

        // Пришло СМС-сообщение:
        if (action.equals("android.provider.Telephony.SMS_RECEIVED"))
        {
            // Получение пакета вместе с информацией:
            Bundle bundle = intent.getExtras();
            // SMS_RECEIVED carries the message as an array of PDUs under "pdus". A long SMS
            // arrives as several PDUs, whose texts are joined and passed to the handler once.
            if (bundle != null)
            {
                // Получаем пакет:
                Object[] pdunum = (Object[])bundle.get("pdus");
                SmsMessage message[] = new SmsMessage[pdunum.length];

                // Нужно учитывать, что версия SDK поменялось с 23 (Marshmallow)
                String format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? bundle.getString("format")
                    : ""; // формат для более ранних версий SDK не нужен

                // Обрабатываем пакет:
                for (int i = 0; i < pdunum.length; i++)
                {
                    // From SDK 23, createFromPdu needs the PDU format taken from the extras. Older
                    // platforms use the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        // для версий M и более
                        message[i] = SmsMessage.createFromPdu((byte[])pdunum[i], format);
                    }
                    else
                    {
                        message[i] = SmsMessage.createFromPdu((byte[])pdunum[i]);
                    }
                }
                String text = "";
                for (SmsMessage sms_msg : message)
                {
                    // S = Get sender number:
                    String phone = sms_msg.getOriginatingAddress();
                    // T = Text of sms message:
                    text += sms_msg.getMessageBody();
                    if (sms_msg != message[message.length - 1]) continue;
                    String msg = "Принято SMS:\n" +
                             " phone = " + phone + "\n" +
                             " body=" + text;
                    Log.d("SmsReceiver", msg);

                    // The handler is looked up for each message. When none is registered, the SMS
                    // is only logged.
                    ModelAdapterService.ISmsReceivingHandler sms_handler = ModelAdapterService.getSmsReceivingHandler();

                    if (sms_handler != null)
                    {
                        sms_handler.HandleReceiveSMS(phone, text);
                    }
                }
            }
        }
        else if (action.equals("ru.ixvivik.sms_terminal.SMS_SENT"))
        {
            // Результат отправки сообщения
            // Успешную отправку отображаем в тосте
            String errDelivery = null;
            boolean error = false;
            // The result code belongs to the PendingIntent created in SmsSender. Codes not listed
            // here produce neither a toast nor a report.
            switch (getResultCode())
            {
            case Activity.RESULT_OK:
                Log.d("SmsReceiver", "SMS sent");
                Toast.makeText(context, "Сообщение отправлено", Toast.LENGTH_SHORT).show();
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                Log.d("SmsReceiver", "Generic failure");
                errDelivery = "Ошибка отправки";
                error = true;
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                Log.d("SmsReceiver", "No service");
                errDelivery = "Ошибка отправки:\nПовторите позже";
                error = true;
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                Log.d("SmsReceiver", "Null PDU");
                errDelivery = "Ошибка отправки:\nНекорректное сообщение";
                error = true;
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                Log.d("SmsReceiver", "Radio off");
                errDelivery = "Ошибка отправки:\nGSM сеть не доступна";
                error = true;
                break;
            }
            // Only failures reach the handler. Success is shown just as a toast.
            if (error)
            {
                ModelAdapterService.ISmsReceivingHandler sms_handler = ModelAdapterService.getSmsReceivingHandler();
                if (sms_handler != null)
                {
                    sms_handler.HandleNoSent(errDelivery);
                }
            }
        }
        else if (action.equals("ru.ixvivik.sms_terminal.SMS_DELIVERED"))
        {
            // Результат доставки сообщения
            // Успешную доставку отображаем в тосте
            String errDelivery = null;
            boolean error = false;
            // For the delivery report, only RESULT_CANCELED counts as a failure. Other codes are
            // ignored.
            switch (getResultCode())
            {
            case Activity.RESULT_OK:
                Log.d("SmsReceiver", "SMS delivered");
                Toast.makeText(context, "Сообщение доставлено", Toast.LENGTH_SHORT).show();
                break;
            case Activity.RESULT_CANCELED:
                Log.d("SmsReceiver", "SMS not delivered");
                errDelivery = "Ошибка доставки";
                error = true;
                break;
            }
            if (error)
            {
                ModelAdapterService.ISmsReceivingHandler sms_handler = ModelAdapterService.getSmsReceivingHandler();
                if (sms_handler != null)
                {
                    sms_handler.HandleNoDelivery(errDelivery);
                }
            }
        }
    }
}
