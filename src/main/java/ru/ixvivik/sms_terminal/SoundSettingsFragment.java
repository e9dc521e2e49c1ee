/*
 * Edits the alarm volume as a 0..100 value on a SeekBar. onCreate takes the application model, and
 * onCreateView loads the model's volume into the bar. Each bar change only refreshes the text
 * label; the value is written back to the model in onDestroy alone, so nothing is saved while the
 * screen stays open. Bringing the screen to the front and destroying it both stop any active
 * signals through the model.
 */
package ru.ixvivik.sms_terminal;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.ixvivik.sms_terminal.model.ApplicationModel;

////////////////////////////////////////////////////////////////////////////////////
//
//
//  SoundSettingsFragment
//
//  Фрагмент редактирования настроек параметров мелодии:
//  громкость звукового сигнала тревоги.
//
////////////////////////////////////////////////////////////////////////////////////

public class SoundSettingsFragment extends Fragment implements IActivityCallback.IFragmentRefreshable
{
    /**
     * Starts as the stub and returns to it on detach, so callbacks made while no activity is
     * attached go to the stub instead of failing.
     */
    private IActivityCallback.IDetailsActivityCallback mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;

    private TextView m_volume_text;
    private SeekBar m_volume_bar;

    private ApplicationModel m_Model;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The hosting activity must implement the details callback; attaching to any other context
        // throws at once.
        if (!(context instanceof IActivityCallback.IDetailsActivityCallback))
            throw new IllegalStateException("Activity must implement fragment's callbacks.");

        mActivityCallback = (IActivityCallback.IDetailsActivityCallback)context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mActivityCallback = IActivityCallback.DetailsActivityCallbackStub;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("SoundSettingsFragment", "Created");
        // May be null; reloadData then asks the activity to close this screen.
        m_Model = CreatorApplication.getModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Создаем View с привязкой к ui
        View rootView = inflater.inflate(R.layout.fragment_sound_settings, container, false);

        m_volume_text = (TextView)rootView.findViewById(R.id.volume_text);
        m_volume_bar  = (SeekBar)rootView.findViewById(R.id.volume_bar);

        if (m_volume_bar != null)
        {
            // Строго говоря, менять диапазон шкалы не нужно. По умолчанию он 0..100.
            m_volume_bar.setMax(100);

            SeekBar.OnSeekBarChangeListener ochl = new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Also fires for the programmatic setProgress in reloadData, which keeps the
                    // label in step with the loaded value.
                    reloadViews();
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            };
            m_volume_bar.setOnSeekBarChangeListener(ochl);
        }

        // Runs after the listener is attached, so a loaded value that differs from the bar's
        // current progress also refreshes the label; onResume refreshes it in any case.
        reloadData();
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("SoundSettingsFragment", "onResume");

        if (m_Model != null)
        {
            // Any active signal is stopped each time this screen comes to the front.
            m_Model.OnStopSignal();
        }
        reloadViews();
    }

    @Override
    public void onDestroy()
    {
        Log.d("SoundSettingsFragment", "Destroyed");
        if (m_Model != null)
        {
            m_Model.OnStopSignal();
        }
        // Saving happens only here, after the signals are stopped.
        saveData();
        // Завершаем работу элемента
        super.onDestroy();
    }

    // Обновление состояния элементов управления
    @Override
    public void onRefreshState()
    {
        Log.d("SoundSettingsFragment", "onRefreshAtate");
        reloadViews();
    }

    // Перезагрузка и обновление содержимого всех View
    private void reloadViews()
    {
        Log.d("SoundSettingsFragment", "reloadViews");

        int volume = 0;
        if (m_volume_bar != null)
        {
            volume = m_volume_bar.getProgress();
        }
        if (m_volume_text != null)
        {
            // A zero volume shows the mute string instead of a number; for example, progress 35
            // shows "35%".
            m_volume_text.setText(
                volume == 0
                ?
                getResources().getString(R.string.volume_mute)
                :
                String.valueOf(volume) + "%");
        }
    }

    // Перезагрузка данных
    private void reloadData()
    {
        Log.d("SoundSettingsFragment", "reloadData");

        if (m_Model != null)
        {
            if (m_volume_bar != null)
            {
                m_volume_bar.setProgress(m_Model.get_Volume());
            }
        }
        else
        {
            // Without a model there is nothing to edit, so the activity is asked to finish this
            // details screen.
            mActivityCallback.onSelfDetailsFinish();
        }
    }

    // Сохранение данных
    private void saveData()
    {
        Log.d("SoundSettingsFragment", "saveData");

        if (m_Model != null)
        {
            // Stores the bar's progress, in the range 0..100, as the model's volume.
            m_Model.set_Volume(m_volume_bar.getProgress());
        }
    }
}
