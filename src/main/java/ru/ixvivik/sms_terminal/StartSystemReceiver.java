package ru.ixvivik.sms_terminal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

////////////////////////////////////////////////////////////////////////////////////
//
//
//  StartSystemReceiver
//
//  Приёмник события старта системы.
//  Сейчас только фиксирует событие в журнале.
//
//
////////////////////////////////////////////////////////////////////////////////////

public class StartSystemReceiver extends BroadcastReceiver
{
    // Событие: старт системы
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // This only logs the event. No service or activity is started from this receiver.
        Log.d("StartSystemReceiver", "onReceive");
    }
}
