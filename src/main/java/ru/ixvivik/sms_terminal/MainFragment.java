/*
 * Shows the selected alarm object's status as icon indicators and buttons, and opens the matching
 * details screen when one is tapped. In onCreate the fragment takes the shared model, registers
 * itself for model events and, if a home-screen widget started the activity, selects the object
 * that raised the signal and opens its details. onCreateView caches the views and wires click
 * handlers. Every model event, every click and onResume then funnels into reloadAll, which redraws
 * icons, title, enabled states and menu from the selected object and clears "beacon" flags the
 * user has already seen.
 */
package ru.ixvivik.sms_terminal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import ru.ixvivik.sms_terminal.model.AK_Message;
import ru.ixvivik.sms_terminal.model.AK_Object;
import ru.ixvivik.sms_terminal.model.ApplicationModel;

public class MainFragment extends Fragment
                          implements IActivityCallback.IFragmentRefreshable,
                                     ApplicationModel.IAkObjectCallback
{
   /**
    * Starts as the stub so handlers and model events arriving while no activity is attached call
    * harmless no-ops rather than a null reference; onAttach swaps in the host and onDetach puts
    * the stub back.
    */
   private IActivityCallback.IMainActivityCallback  mActivityCallback = IActivityCallback.MainActivityCallbackStub;

   @Override
   public void onAttach(Context context)
   {
      super.onAttach(context);
      // The host activity must implement the main callback interface; attaching to any other
      // context fails at once with IllegalStateException.
      if (context instanceof IActivityCallback.IMainActivityCallback)
         mActivityCallback = (IActivityCallback.IMainActivityCallback) context;
      else
         throw new IllegalStateException("Activity must implement fragment's callbacks.");
   }

   @Override
   public void onDetach()
   {
      super.onDetach();
      // A retained fragment outlives its activity across recreation, so the old activity reference
      // must be dropped here and the stub restored until the next onAttach.
      mActivityCallback = IActivityCallback.MainActivityCallbackStub;
   }

   /**
    * Set once in onCreate and never reassigned; null only if the application failed to build its
    * model, in which case the activity is finished.
    */
   private ApplicationModel m_Model;

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      Log.d("MainFragment", "Created");
      // Because the instance is retained, onCreate and therefore the widget-intent handling below
      // run once per fragment instance, not on every rotation.
      setRetainInstance(true);
      setHasOptionsMenu(true);
      m_Model = CreatorApplication.getModel();
      if (m_Model != null) {
         // Вешаем себя на уведомления модели.
         m_Model.add_AkObjectCallback("MainFragment", this);
         // Убираем из логирования все результаты исполнения.
         m_Model.remTypeFromLoggingMask(AK_Object.LOG_RECORD_TYPE.Result);
         // Если пришли по кнопке виджета, то...
         AK_Object signal_obj = null;
         // Zero means "no details layout requested"; any non-zero value is a layout id to open
         // after selection.
         int      details_fragment = 0;
         // The intent is read from the host activity, so a widget launch is only recognised when
         // the activity was started with that extra.
         Intent int_intent = getActivity().getIntent();
         if (int_intent != null) {
            Bundle int_args = int_intent.getExtras();
            if ((int_args != null) && int_args.containsKey("ru.ixvivik.sms_terminal.START_ACTIVITY_WIDGET_ARG")) {
               // Only ids 1 to 4 are handled; a missing value reads as -1 and any other number
               // falls through the switch, leaving signal_obj null and details_fragment zero.
               int state_id = int_args.getInt("ru.ixvivik.sms_terminal.START_ACTIVITY_WIDGET_ARG", -1);
               switch (state_id) {
                  // Example: state_id 2 finds the object with an alarm signal, clears its flag,
                  // and sets details_fragment to params_alarm, which is opened below after that
                  // object is selected. If no object carries the signal, nothing is selected or
                  // opened.
                  case 1:
                     // Выбираем объект по которому было событие и сразу снимаем признак события.
                     signal_obj = m_Model.find_Power_Down_Signal();
                     if (signal_obj != null) {
                        signal_obj.clr_Power_Down_Signal();
                        details_fragment = R.layout.params_power;
                     }
                     break;
                  case 2:
                     signal_obj = m_Model.find_Alarm_Signal();
                     if (signal_obj != null) {
                        signal_obj.clr_Alarm_Signal();
                        details_fragment = R.layout.params_alarm;
                     }
                     break;
                  case 3:
                     signal_obj = m_Model.find_Fire_Signal();
                     if (signal_obj != null) {
                        signal_obj.clr_Fire_Signal();
                        details_fragment = R.layout.params_fire;
                     }
                     break;
                  case 4:
                     signal_obj = m_Model.find_Disarm_Signal();
                     if (signal_obj != null) {
                        signal_obj.clr_Disarm_Signal();
                        details_fragment = R.layout.params_armed;
                     }
                     break;
               }
            }
         }
         // Если найден объект по которому было событие, то переключаемся на него.
         if (signal_obj != null)
            m_Model.select_AK_Object(signal_obj);
         // Если нет выбранного объекта, то рисуем сообщение об этом.
         if (m_Model.get_AK_Object() == null) {
            // With no selected object no details screen is opened, even if the widget asked for
            // one.
            Toast.makeText(getActivity(), "Не выбран объект !\nПожалуйста добавьте объект.", Toast.LENGTH_LONG).show();
         } else
         // Если есть выбранный объект, то рисуем фрагмент который выбрал юзверь в
         // виджете (если это не вкладка)...
         if (details_fragment != 0) {
            // details_fragment is non-zero only when a signal object was found and selected just
            // above.
            mActivityCallback.onDetailsStart(details_fragment, null);
         } else
         // ... иначе если у нас 2х панельный интерфейс, то сразу рисуем фрагмент вкладки.
         if (mActivityCallback.isTablet())
            mActivityCallback.onDetailsStart(R.layout.params_messages, null);
         // Иначе (если 1 панель) просто ждем выбора юзвером.
      } else {
         // The application context is used for the toast because the activity is finished on the
         // next line.
         Toast.makeText(getActivity().getApplicationContext(), "Крах модели !", Toast.LENGTH_LONG).show();
         getActivity().finish();
      }
   }

   // Кэшированные ссылки на вьюшки нашего фрагмента.
   private TextView   m_power_state_view;
   private TextView   m_alarm_state_view;
   private TextView   m_fire_state_view;
   private TextView   m_arm_state_view;
   private TextView   m_connect_state_view;
   private Button     m_message_btn;
   private Button     m_refresh_btn;
   private Button     m_guard_btn;
   private Button     m_rele_btn;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Any exception while wiring views is only logged, so handlers after the failing step are
      // left unset and the partly wired view is still returned.
      View rootView = inflater.inflate(R.layout.main_activity, container, false);
      try {
         // --- Настраиваем отображение состояния питания ---
         m_power_state_view = (TextView) rootView.findViewById(R.id.power_image);
         // Обработчик нажатия на состояние питания.
         View.OnClickListener ocl_power_state_view = new View.OnClickListener() {
            // Each indicator handler follows the same order: stop the model's signal, clear the
            // object's flag, redraw with reloadAll, then open the details layout.
            @Override
            public void onClick(View v) {
               if (m_Model != null) {
                  // Called first so any running sound or vibration of the model's alert stops as
                  // soon as the user reacts.
                  m_Model.OnStopSignal();
                  // Курсор обязан встать на текущий объект.
                  AK_Object ak_object = m_Model.get_AK_Object();
                  if (ak_object != null) {
                     // Скидываем на всякий случай этот признак, если вдруг он висит.
                     ak_object.clr_Power_Down_Signal();
                  }
                  // Redrawing after clearing the flag makes the indicator lose its "beacon" icon
                  // before the details screen opens.
                  reloadAll();
                  mActivityCallback.onDetailsStart(R.layout.params_power, null);
               }
            }
         };
         // A listener is attached only when the view exists in the inflated layout.
         if (m_power_state_view != null)
            m_power_state_view.setOnClickListener(ocl_power_state_view);
         // --- Настраиваем отображение состояния тревоги ---
         m_alarm_state_view = (TextView) rootView.findViewById(R.id.alarm_image);
         // Обработчик нажатия на состояние тревоги.
         View.OnClickListener ocl_alarm_state_view = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (m_Model != null) {
                  m_Model.OnStopSignal();
                  // Курсор обязан встать на текущий объект.
                  AK_Object ak_object = m_Model.get_AK_Object();
                  if (ak_object != null) {
                     // Скидываем тревогу.
                     ak_object.clr_Alarm_Signal();
                  }
                  reloadAll();
                  // Unlike reloadAll, which clears the alarm flag only when the alarm details are
                  // already shown, this handler clears it on tap regardless of which screen is
                  // open.
                  mActivityCallback.onDetailsStart(R.layout.params_alarm, null);
               }
            }
         };
         if (m_alarm_state_view != null)
            m_alarm_state_view.setOnClickListener(ocl_alarm_state_view);
         // --- Настраиваем отображение состояния пожара ---
         m_fire_state_view = (TextView) rootView.findViewById(R.id.fire_image);
         // Обработчик нажатия на состояние пожара.
         View.OnClickListener ocl_fire_state_view = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (m_Model != null) {
                  m_Model.OnStopSignal();
                  // Курсор обязан встать на текущий объект.
                  AK_Object ak_object = m_Model.get_AK_Object();
                  if (ak_object != null) {
                     // Скидываем пожар.
                     ak_object.clr_Fire_Signal();
                  }
                  reloadAll();
                  mActivityCallback.onDetailsStart(R.layout.params_fire, null);
               }
            }
         };
         if (m_fire_state_view != null)
            m_fire_state_view.setOnClickListener(ocl_fire_state_view);
         // --- Настраиваем отображение состояния взятия под охрану ---
         m_arm_state_view = (TextView) rootView.findViewById(R.id.arm_image);
         // Обработчик нажатия на состояние взятия под охрану.
         View.OnClickListener ocl_arm_state_view = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (m_Model != null) {
                  m_Model.OnStopSignal();
                  // Курсор обязан встать на текущий объект.
                  AK_Object ak_object = m_Model.get_AK_Object();
                  if (ak_object != null) {
                     // Скидываем отключение охраны.
                     ak_object.clr_Disarm_Signal();
                  }
                  reloadAll();
                  mActivityCallback.onDetailsStart(R.layout.params_armed, null);
               }
            }
         };
         if (m_arm_state_view != null)
            m_arm_state_view.setOnClickListener(ocl_arm_state_view);
         // --- Настраиваем отображение состояния связи. ---
         m_connect_state_view = (TextView) rootView.findViewById(R.id.connect_image);
         // Обработчик нажатия на состояние связи.
         View.OnClickListener ocl_connect_state_view = new View.OnClickListener() {
            // The connection indicator clears no flag and does not redraw; it only stops the
            // signal and opens the network details.
            @Override
            public void onClick(View v) {
               if (m_Model != null) {
                  m_Model.OnStopSignal();
                  mActivityCallback.onDetailsStart(R.layout.params_network, null);
               }
            }
         };
         if (m_connect_state_view != null)
            m_connect_state_view.setOnClickListener(ocl_connect_state_view);
         // --- Настраиваем не прочитанные сообщения. ---
         m_message_btn = (Button) rootView.findViewById(R.id.message_image);
         // Обработчик нажатия на кнопку.
         View.OnClickListener ocl_message_btn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The message button clears the new-message flag before redrawing, so its icon
               // returns to the empty variant.
               if (m_Model != null) {
                  m_Model.OnStopSignal();
                  AK_Object ak_object = m_Model.get_AK_Object();
                  if (ak_object != null)
                     ak_object.clr_New_Massage_Signal();
                  reloadAll();
                  mActivityCallback.onDetailsStart(R.layout.params_messages, null);
               }
            }
         };
         if (m_message_btn != null)
            m_message_btn.setOnClickListener(ocl_message_btn);
         // --- Настраиваем кнопку перезагрузки выбранного объекта. ---
         m_refresh_btn = (Button) rootView.findViewById(R.id.refresh_image);
         // Обработчик нажатия на кнопку.
         View.OnClickListener ocl_refresh_btn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The refresh, guard and relay buttons only open their details layouts; the action
               // itself is left to that screen. reloadAll enables them only when the selected
               // object reports ready.
               if (m_Model != null) {
                  m_Model.OnStopSignal();
                  mActivityCallback.onDetailsStart(R.layout.params_refresh, null);
               }
            }
         };
         if (m_refresh_btn != null)
            m_refresh_btn.setOnClickListener(ocl_refresh_btn);
         // --- Настраиваем кнопку взятия под охрану выбранного объекта. ---
         m_guard_btn = (Button) rootView.findViewById(R.id.guard_image);
         // Обработчик нажатия на кнопку.
         View.OnClickListener ocl_guard_btn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (m_Model != null) {
                  m_Model.OnStopSignal();
                  mActivityCallback.onDetailsStart(R.layout.params_guard, null);
               }
            }
         };
         if (m_guard_btn != null)
            m_guard_btn.setOnClickListener(ocl_guard_btn);
         // --- Настраиваем кнопку управления реле выбранного объекта. ---
         m_rele_btn = (Button) rootView.findViewById(R.id.rele_image);
         // Обработчик нажатия на кнопку.
         View.OnClickListener ocl_rele_btn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (m_Model != null) {
                  m_Model.OnStopSignal();
                  mActivityCallback.onDetailsStart(R.layout.params_rele, null);
               }
            }
         };
         if (m_rele_btn != null)
            m_rele_btn.setOnClickListener(ocl_rele_btn);
      } catch(Exception exc){
         Log.e("MainFragment", "CreateView Exception: ", exc);
      }
      return rootView;
   }

   @Override
   public void onResume()
   {
      // Redraws on every return to the foreground, since the model may have changed while another
      // activity or the settings screen was on top.
      super.onResume();
      Log.d("MainFragment", "onResume");
      if (m_Model != null)
         m_Model.OnStopSignal();
      reloadAll();
   }

   @Override
   public void onDestroy()
   {
      Log.d("MainFragment", "Destroyed");
      if (m_Model != null) {
         m_Model.OnStopSignal();
         // Removes the registration made in onCreate under the same "MainFragment" key, so the
         // model stops calling a destroyed fragment.
         m_Model.rem_AkObjectCallback("MainFragment");
      }
      super.onDestroy();
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      // Menu items are added because onCreate called setHasOptionsMenu(true); reloadAll later
      // shows or hides them with setMenuVisibility.
      super.onCreateOptionsMenu(menu, inflater);
      //Inflate the menu; this adds items to the action bar if it is present.
      inflater.inflate(R.menu.menu_settings, menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      boolean rc = true;
      // action_plan shows the object list as a dialog fragment, where another object can be
      // chosen; action_settings opens the settings activity. Both stop the signal first.
      if (id == R.id.action_plan) {
         if (m_Model != null)
            m_Model.OnStopSignal();
         ObjectsListFragment dlg_frdg = ObjectsListFragment.newInstance();
         dlg_frdg.show(getFragmentManager(), "MainFragment");
      } else
      if (id == R.id.action_settings) {
         if (m_Model != null)
            m_Model.OnStopSignal();
         Intent intent = new Intent(getActivity(), SettingsActivity.class);
         startActivity(intent);
      } else
         rc = super.onOptionsItemSelected(item);
      return rc;
   }

   @Override
   public void onRefreshState()
   {
      // Every state-changing model callback below redraws the whole screen the same way, rather
      // than updating only the affected indicator.
      reloadAll();
   }

   @Override
   public void OnChangeSettingsOrStates()
   {
      reloadAll();
   }

   @Override
   public void OnNewExchangeEvent(AK_Object.LogRecord log_rec, boolean new_msg_signal)
   {
      reloadAll();
   }

   @Override
   public void OnPowerDownSignal()
   {
      reloadAll();
   }

   @Override
   public void OnAlarmSignal()
   {
      reloadAll();
   }

   @Override
   public void OnFireSignal()
   {
      reloadAll();
   }

   @Override
   public void OnGuardSignal(boolean armed)
   {
      reloadAll();
   }

   /**
    * The call-medic, call-police and call-fireman signals change nothing on this screen, so these
    * handlers do nothing.
    */
   @Override
   public void OnCallMedicSignal()
   {
   }

   @Override
   public void OnCallPoliceSignal()
   {
   }

   @Override
   public void OnCallFiremanSignal()
   {
   }

   @Override
   public void OnChangeConnectSignal(boolean connected)
   {
      reloadAll();
   }

   @Override
   public boolean OnAskUserForSendSMS(AK_Message.TYPE msg_type)
   {
      // Always answers false, so this fragment never confirms sending an SMS when the model asks.
      return false;
   }

   /**
    * Rebuilds the whole screen from the currently selected object. Besides drawing, it clears
    * flags the user has already seen: power-down once the power state is known, and alarm, fire,
    * disarm and new-message while their details layout is the one shown. It may be called before
    * views exist or while detached, so each view and the resources are checked first.
    */
   private void reloadAll()
   {
      // Убираем из логирования все результаты исполнения.
      if (m_Model != null)
         m_Model.remTypeFromLoggingMask(AK_Object.LOG_RECORD_TYPE.Result);
      // A null model is treated the same as having no selected object.
      AK_Object ak_object = (m_Model != null ? m_Model.get_AK_Object() : null);
      if (ak_object == null) {
         // A retained instance is detached while its activity is recreated; then the stub callback
         // takes no title and the resources can't be read.
         String title = isAdded() ? getResources().getString(R.string.title_activity_main) : null;
         mActivityCallback.onSetTitle(title);
      } else {
         // Корректируем выводимое сообщение.
         String title = ak_object.get_AK_Number().toString() + " - " + ak_object.get_Name();
         mActivityCallback.onSetTitle(title);
      }

      // Формируем состояние питания.
      if (m_power_state_view != null) {
         // Starts from the "none" icon, which stays when there is no object or its power state is
         // still None.
         int     icon_id = R.drawable.main_icon_power_none;
         if (ak_object != null) {
            AK_Object.POWER_STATE power_st = ak_object.get_GoodPower();
            if (power_st != AK_Object.POWER_STATE.None) {
               if (power_st == AK_Object.POWER_STATE.On)
                  icon_id = R.drawable.main_icon_power_on;
               else
                  icon_id = R.drawable.main_icon_power_off;
               // Состояние питания известно, снимаем соответствующий бит.
               if (ak_object.is_Power_Down_Signal()) {
                  // Once the power state is known the power-down flag is cleared, so the power
                  // indicator shows only on or off and has no separate beacon icon.
                  ak_object.clr_Power_Down_Signal();
               }
            }
         }
         m_power_state_view.setCompoundDrawablesWithIntrinsicBounds(0, icon_id, 0, 0);
      }

      // Формируем состояние тревоги.
      if (m_alarm_state_view != null) {
         // The alarm icon stays "none" until the object's combined partition state is defined;
         // after that it is "off" unless the alarm flag is set.
         int             icon_id = R.drawable.main_icon_alarm_none;
         if (ak_object != null) {
            AK_Object.IPartState part_st = ak_object.get_FullPartsState();
            if (part_st.is_Defined()) {
               icon_id = R.drawable.main_icon_alarm_off;
               // Иначе возможно включена тревога.
               if (ak_object.is_Alarm_Signal()) {
                  // "Маяк" загораем только если юзер не посмотрел на Алархм.
                  if (mActivityCallback.onGetDetailsId() != R.layout.params_alarm)
                     icon_id = R.drawable.main_icon_alarm_on;
                  else
                     // Иначе юзер посмотрел на Алархм и значит выключаем "маяк".
                     ak_object.clr_Alarm_Signal();
               }
            }
         }
         m_alarm_state_view.setCompoundDrawablesWithIntrinsicBounds(0, icon_id, 0, 0);
      }

      // Формируем состояние пожара.
      if (m_fire_state_view != null) {
         // The fire indicator follows the same rules as the alarm one, with the fire flag and the
         // fire details layout.
         int             icon_id = R.drawable.main_icon_fire_none;
         if (ak_object != null) {
            AK_Object.IPartState part_st = ak_object.get_FullPartsState();
            if (part_st.is_Defined()) {
               icon_id = R.drawable.main_icon_fire_off;
               // Иначе возможно включен пожар.
               if (ak_object.is_Fire_Signal()) {
                  // "Маяк" загораем только если юзер не посмотрел на Фаер.
                  if (mActivityCallback.onGetDetailsId() != R.layout.params_fire)
                     icon_id = R.drawable.main_icon_fire_on;
                  else
                     // Иначе юзер посмотрел на Фаер и значит выключаем "маяк".
                     ak_object.clr_Fire_Signal();
               }
            }
         }
         m_fire_state_view.setCompoundDrawablesWithIntrinsicBounds(0, icon_id, 0, 0);
      }

      // Формируем состояние взятия под охрану.
      if (m_arm_state_view != null) {
         int             icon_id = R.drawable.main_icon_arm_none;
         if (ak_object != null) {
            AK_Object.IPartState part_st = ak_object.get_FullPartsState();
            if (part_st.is_Defined()) {
               // The armed state alone chooses between the on and off icons; the disarm flag can
               // only replace the off icon with the red "many" variant.
               if (part_st.is_Armed())
                  // Под охраной.
                  icon_id = R.drawable.main_icon_arm_on;
               else
                  // Снята с охраны.
                  icon_id = R.drawable.main_icon_arm_off;
               // Если бит был установлен для этого состояния и юзер НЕ смотрит на экран охраны.
               if (ak_object.is_Disarm_Signal()) {
                  // Example: flag set and object disarmed while the messages screen is shown gives
                  // main_icon_arm_off_many; flag set while armed, or while the armed screen is
                  // shown, clears the flag and keeps the plain icon.
                  if (!part_st.is_Armed() && (mActivityCallback.onGetDetailsId() != R.layout.params_armed))
                     // Загорается красный круг.
                     icon_id = R.drawable.main_icon_arm_off_many;
                  else
                     // Иначе выключаем "маяк".
                     ak_object.clr_Disarm_Signal();
               }
            }
         }
         m_arm_state_view.setCompoundDrawablesWithIntrinsicBounds(0, icon_id, 0, 0);
      }

      // Формируем состояние связи.
      if (m_connect_state_view != null) {
         // Four outcomes: "on" when network is enabled and connected; "error" when network is
         // enabled, not connected and the model's server is enabled; "sim error" in SMS mode;
         // otherwise "none".
         int icon_id = R.drawable.main_icon_connect_none;
         if (ak_object != null) {
            if (ak_object.is_NetEnable()) {
               if (ak_object.is_NetConnected())
                  // все хорошо, есть связь.
                  icon_id = R.drawable.main_icon_connect_on;
               else
                  if (m_Model.is_ServerEnable())
                     // проблемы с интернетом.
                     icon_id = R.drawable.main_icon_connect_error;
            } else if (m_Model.IsAvailableSMSChannel() && (ak_object.get_PhoneCount() > 0)
                    && (ak_object.get_WorkPhone() != -1)
                    && (ak_object.get_WorkPhone() >= 0))
               // СМС режим.
               icon_id = R.drawable.main_icon_connect_sim_error;
         }
         m_connect_state_view.setCompoundDrawablesWithIntrinsicBounds(0, icon_id, 0, 0);
      }

      // Формируем сообщения.
      if (m_message_btn != null) {
         // The message icon depends only on the new-message flag, not on whether the object is
         // ready.
         int icon_id = R.drawable.main_icon_mes_red_empty;
         if ((ak_object != null) && ak_object.is_New_Massage_Signal()) {
            // "Маяк" загораем, если юзер не смотрит на экран с сообщениями, иначе снимаем признак.
            if (mActivityCallback.onGetDetailsId() != R.layout.params_messages)
               icon_id = R.drawable.main_icon_mes_red_fill;
            else
               ak_object.clr_New_Massage_Signal();
         }
         m_message_btn.setCompoundDrawablesWithIntrinsicBounds(0, icon_id, 0, 0);
      }

      // Корректируем доступность иконок по наличию и готовности объекта.
      if (ak_object != null) {
         // Индикаторы состояния доступны.
         if (m_power_state_view != null)
            m_power_state_view.setEnabled(true);
         if (m_alarm_state_view != null)
            m_alarm_state_view.setEnabled(true);
         if (m_fire_state_view != null)
            m_fire_state_view.setEnabled(true);
         if (m_arm_state_view != null)
            m_arm_state_view.setEnabled(true);
         if (m_connect_state_view != null)
            m_connect_state_view.setEnabled(true);
         if (ak_object.is_Ready()) {
            // Доступно чтение
            if (m_message_btn != null)
               m_message_btn.setEnabled(true);
            // Доступна модификация.
            if (m_refresh_btn != null)
               m_refresh_btn.setEnabled(true);
            if (m_guard_btn != null)
               m_guard_btn.setEnabled(true);
            if (m_rele_btn != null)
               m_rele_btn.setEnabled(true);
            setMenuVisibility(true);
         } else {
            // Недоступна модификация.
            if (m_refresh_btn != null)
               m_refresh_btn.setEnabled(false);
            if (m_guard_btn != null)
               m_guard_btn.setEnabled(false);
            if (m_rele_btn != null)
               m_rele_btn.setEnabled(false);
            // Меню пока не используем.
            setMenuVisibility(false);
         }
      } else {
         // Нет выбранного объекта.
         if (m_power_state_view != null)
            m_power_state_view.setEnabled(false);
         if (m_alarm_state_view != null)
            m_alarm_state_view.setEnabled(false);
         if (m_fire_state_view != null)
            m_fire_state_view.setEnabled(false);
         if (m_arm_state_view != null)
            m_arm_state_view.setEnabled(false);
         if (m_connect_state_view != null)
            m_connect_state_view.setEnabled(false);
         if (m_message_btn != null)
            m_message_btn.setEnabled(false);
         if (m_refresh_btn != null)
            m_refresh_btn.setEnabled(false);
         if (m_guard_btn != null)
            m_guard_btn.setEnabled(false);
         if (m_rele_btn != null)
            m_rele_btn.setEnabled(false);
         // The menu stays visible with no object selected, so the object list and settings remain
         // reachable to add or choose one.
         setMenuVisibility(true);
      }
   }

}
