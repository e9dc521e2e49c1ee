package ru.ixvivik.sms_terminal;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

//Класс активити для раскрытия деталей на телефоне
public class SettingsExpanderActivity extends AppCompatActivity implements
        IActivityCallback.IDetailsActivityCallback
{
    //Последняя установка заголовка
    private String mLastSetTitle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("SettingsExpanderActivity", "Created");

        mLastSetTitle = null;

        setContentView(R.layout.activity_settings_expander);

        //Принудительно показываем выбранный фрадмент с настройками ТОЛЬКО при первом старте
        //активити (не пересоздании). При пересоздании активити фрагменты пересоздаются
        //системой самостоятельно!
        if (savedInstanceState == null)
        {
            // Reads the id and arguments passed by SettingsActivity.onDetailsStart. Without an ID
            // extra the screen stays empty.
            Bundle act_args = getIntent().getExtras();
            if (act_args != null)
            {
                if (act_args.containsKey("ExpandFragmentID"))
                {
                    SettingsActivity.RemoteDetailsStart(getSupportFragmentManager(),
                            act_args.getInt("ExpandFragmentID"),
                            act_args.getBundle("ExpandFragmentArgs"));
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        Log.d("SettingsExpanderActivity", "Destroyed");

        super.onDestroy();
    }

    //Признак что активити запущена в формате планшета (два фрагмента
    // на экране одновременно)
    @Override
    public boolean isTablet()
    {
        // This activity shows one fragment on the whole screen, so it never runs in two-pane mode.
        return false;
    }

    // *** РЕАЛИЗАЦИЯ ПРИНИМАЮЩИХ МЕТОДОВ МЕЖДУ ИЕРАРХИЕЙ АКТИВИТИ, ФРАГМЕНТ'МИ ***

    //Реализация из IActivityCallback.IDetailsActivityCallback

    @Override
    public void onAllRefresh(boolean strong)
    {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frameDetails);
        if (frag != null && frag instanceof IActivityCallback.IFragmentRefreshable)
        {
            IActivityCallback.IFragmentRefreshable frag_itf = (IActivityCallback.IFragmentRefreshable) frag;
            frag_itf.onRefreshState();
        }

        // Activity.recreate() only exists from Honeycomb on, so older versions restart through
        // finish and the same intent.
        if (strong && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    public void onSetTitle(String title)
    {
        mLastSetTitle = title == null ? getResources().getString(R.string.app_name) : title;
        setTitle(mLastSetTitle);
    }

    @Override
    public void onSelfDetailsFinish()
    {
        // Closing returns to SettingsActivity with request code 0, which clears its recorded
        // details id.
        finish();
    }
}
