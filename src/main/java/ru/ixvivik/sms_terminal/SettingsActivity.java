/*
 * Hosts the settings screen: on first creation it puts SettingsFragment into framePane and then
 * serves the callbacks its fragments use. When the layout has a frameDetails container, the chosen
 * details fragment is shown beside the list; otherwise SettingsExpanderActivity is started to show
 * it full screen. Both paths build the fragment in the static RemoteDetailsStart, which maps a
 * layout id to a fragment class. current_exp_fragment_id holds the layout id of the open details,
 * and 0 means none are open.
 */
package ru.ixvivik.sms_terminal;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

//Класс активити настроек программы
public class SettingsActivity extends AppCompatActivity implements
        IActivityCallback.IDetailsActivityCallback,
        IActivityCallback.IMainActivityCallback
{
    //ID активного "раскрытого" фрагмента для деталей
    private int current_exp_fragment_id = 0;

    //Последняя установка заголовка
    private String mLastSetTitle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d("SettingsActivity", "Created");

        mLastSetTitle = null;

        setContentView(R.layout.activity_settings);

        //Принудительно показываем фрадмент с настройками ТОЛЬКО при первом старте
        //активити (не пересоздании). При пересоздании активити фрагменты пересоздаются
        //системой самостоятельно!
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.framePane,
                    new SettingsFragment()).commit();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d("SettingsActivity", "onResume");

    }

    @Override
    public void onDestroy()
    {
        Log.d("SettingsActivity", "Destroyed");

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Request code 0 is the one used to start the expander, so any return from it clears the
        // open-details id, whatever the result code.
        if (requestCode == 0)
            current_exp_fragment_id = 0;
    }

    //Признак что активити запущена в формате планшета (два фрагмента
    // на экране одновременно)
    @Override
    public boolean isTablet()
    {
        // The tablet check depends only on whether the inflated layout contains frameDetails, so
        // the layout resources chosen for the device decide the mode.
        return findViewById(R.id.frameDetails) != null;
    }

    // *** РЕАЛИЗАЦИЯ "ПРИНИМАЮЩИХ" МЕТОДОВ МЕЖДУ ИЕРАРХИЕЙ АКТИВИТИ, ФРАГМЕНТ'МИ ***

    @Override
    public void onAllRefresh(boolean strong)
    {
        // Each pane is refreshed only if its fragment implements IFragmentRefreshable; an empty
        // pane is skipped.
        Fragment mainFrag = getSupportFragmentManager().findFragmentById(R.id.framePane);
        if (mainFrag != null && mainFrag instanceof IActivityCallback.IFragmentRefreshable)
        {
            ((IActivityCallback.IFragmentRefreshable)mainFrag).onRefreshState();
        }

        Fragment detailsFrag = getSupportFragmentManager().findFragmentById(R.id.frameDetails);
        if (detailsFrag != null && detailsFrag instanceof IActivityCallback.IFragmentRefreshable)
        {
            ((IActivityCallback.IFragmentRefreshable)detailsFrag).onRefreshState();
        }

        // On releases before Honeycomb a strong refresh recreates the screen by finishing and
        // restarting with the same intent.
        if (strong && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            finish();
            startActivity(getIntent());
        }
    }

    @Override
    public void onSetTitle(String title)
    {
        // A null title falls back to the application name, so the caption is never left empty.
        mLastSetTitle = title == null ? getResources().getString(R.string.app_name) : title;
        setTitle(mLastSetTitle);
    }

    @Override
    public int onGetDetailsId()
    {
        return current_exp_fragment_id;
    }

    @Override
    public void onDetailsStart(final int exp_fragment_id, @Nullable final Bundle fragment_args)
    {
        if (isTablet())
        {
            // In tablet mode the id is kept only if a fragment was actually placed; an unknown id
            // leaves the pane empty and records 0.
            if (RemoteDetailsStart(getSupportFragmentManager(), exp_fragment_id, fragment_args))
                current_exp_fragment_id = exp_fragment_id;
            else
                current_exp_fragment_id = 0;
        }
        else
        {
            Intent intent = new Intent(this, SettingsExpanderActivity.class);
            intent.putExtra("ExpandFragmentID", exp_fragment_id);

            if (fragment_args != null)
                intent.putExtra("ExpandFragmentArgs", fragment_args);

            // In phone mode the id is recorded at once, and onActivityResult clears it when the
            // expander returns.
            startActivityForResult(intent, 0);
            current_exp_fragment_id = exp_fragment_id;
        }
    }

    @Override
    public void onSelfDetailsFinish()
    {
        FragmentManager fm = getSupportFragmentManager();
        Fragment frag = fm.findFragmentById(R.id.frameDetails);
        if (frag != null)
        {
            // Removing the details fragment leaves the list alone on screen, and the id is reset
            // even when no fragment was present.
            fm.beginTransaction().remove(frag).commit();
        }
        current_exp_fragment_id = 0;
    }

    /**
     * Static so the expander activity can place its fragment the same way. The layout id picks the
     * fragment class; for example, R.layout.fragment_settings_pane yields a
     * ServerSettingsFragment. Returns true only when a fragment was added or replaced, and does
     * nothing with a null manager.
     */
    public static boolean RemoteDetailsStart(@Nullable final FragmentManager frag_mgr, final int exp_fragment_id, @Nullable final Bundle fragment_args)
    {
        boolean good = false;
        if (frag_mgr != null)
        {
            Fragment frag = frag_mgr.findFragmentById(R.id.frameDetails);
            Fragment new_frag = null;
            switch (exp_fragment_id)
            {
                case R.layout.fragment_authorize_settings:
                    new_frag = new AuthorizeSettingsFragment();
                    break;
                case R.layout.fragment_common_settings:
                    new_frag = new CommonSettingsFragment();
                    break;
                case R.layout.fragment_objects_settings:
                    new_frag = new ObjectsSettingsFragment();
                    break;
                case R.layout.fragment_parts_group_settings:
                    new_frag = new PartsGroupSettingsFragment();
                    break;
                case R.layout.fragment_phone_settings:
                    new_frag = new PhoneSettingsFragment();
                    break;
                case R.layout.fragment_rele_settings:
                    new_frag = new ReleSettingsFragment();
                    break;
                case R.layout.fragment_settings_pane:
                    new_frag = new ServerSettingsFragment();
                    break;
                case R.layout.fragment_sound_settings:
                    new_frag = new SoundSettingsFragment();
                    break;
            }
            // Arguments are attached only when given, so a fragment started with null arguments
            // sees none.
            if (new_frag != null && fragment_args != null)
                new_frag.setArguments(fragment_args);

            if (frag == null)
            {
                if (new_frag != null)
                {
                    // An empty pane gets an add, while an occupied one gets a replace so only one
                    // details fragment stays in frameDetails.
                    frag_mgr.beginTransaction().add(R.id.frameDetails, new_frag).commit();
                    good = true;
                }
            }
            else
            {
                if (new_frag != null)
                {
                    frag_mgr.beginTransaction().replace(R.id.frameDetails, new_frag).commit();
                    good = true;
                }
                else
                {
                    // An unknown id with a fragment already shown clears the pane and still
                    // returns false.
                    frag_mgr.beginTransaction().remove(frag).commit();
                }
            }
        }

        return good;
    }
}
