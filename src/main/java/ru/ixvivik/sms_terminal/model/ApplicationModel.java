package ru.ixvivik.sms_terminal.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ApplicationModel implements AK_Object.ModelCallback
{
    /**
     * Base of every message exchanged over the server channel. Type selects how
     * HandleReceiveNetMessage treats an incoming message, and the reply to a "message" copies its
     * Id.
     */
    public static class Action
    {
        public String Type;
        public Long Id;
        public String Login;

        public Action(String type)
        {
            Type = type;
        }

        public Action(String type, String login)
        {
            Type = type;
            Login = login;
        }
    }

    /**
     * Reply message. The no-argument form sets Type to "result", which is what the answer to an
     * incoming "message" uses.
     */
    public static class ActionResult extends Action
    {
        public Integer AK;
        public String Result;

        public ActionResult(String type) { super(type); }
        public ActionResult() { this("result"); }
    }

    /**
     * Shape of every incoming message passed to HandleReceiveNetMessage. The default Type is
     * "event", but the handler acts on whatever Type the server sent.
     */
    public static class CommonRecAction extends ActionResult
    {
        public CommonRecAction(String type) { super(type); }
        public CommonRecAction() { this("event"); }

        /**
         * This int field hides the Integer AK inherited from ActionResult, so code holding a
         * CommonRecAction reference, as HandleReceiveNetMessage does, reads this one, with -1
         * meaning not set.
         */
        public int AK = -1;
        public String Message;
        /**
         * Filled for "event.ak_state" and "result.auth". Each entry is applied to every object in
         * the list.
         */
        public ArrayList<AkState> States;
    }

    public static class AkState
    {
        public int AK = -1;
        public String State;
    }

    /**
     * Sent once per opened connection by HandleNetOpened, with the login and one AkPass per
     * net-enabled object.
     */
    public static class AuthorizeCommand extends Action
    {
        public AuthorizeCommand() { super("cmd.auth"); }

        public AuthorizeCommand(String login) { super("cmd.auth", login); }

        public ArrayList<AkPass> Objects;
    }

    public static class AkPass
    {
        public int AK = -1;
        public String Pass;
    }

    /**
     * Built by SendNetCommand, and only while the channel state is 2.
     */
    public static class AkCommandAction extends Action
    {
        public AkCommandAction() { super("cmd"); }

        public AkCommandAction(String login) { super("cmd", login); }

        public int AK = -1;
        public String Pass;
        public String Message;
    }

    /**
     * Single receiver of platform work: saving, SMS, the web connection, delayed actions and
     * texts. Every use checks it for null, so the model still runs without one, and its getters
     * then return "" or false.
     */
    private IModelAdapter m_ModelAdapter = null;

    /**
     * UI listeners keyed by tag. Putting a second callback under the same tag replaces the first.
     */
    private Map<String, IAkObjectCallback> m_user_callbaks = new HashMap<>();

    private ArrayList<AK_Object> m_arr_AK_Object = new ArrayList<>();

    /**
     * Index into m_arr_AK_Object of the selected object, or -1 for none.
     */
    private int m_curr_AK_Object = -1;

    /**
     * Low twelve bits, one per LOG_RECORD_TYPE ordinal, all set by default.
     */
    private int m_logging_mask = 0xfff;

    private int m_volume = 0;

    private String m_server_addr = "";
    private String m_server_port = "";
    private boolean m_server_enable = false;

    private String m_login = "";

    /**
     * 0 after every reset or reconnect, 1 once HandleNetOpened has sent authorization, and 2 after
     * a "result.auth" with "ok". Only state 2 lets SendNetCommand send.
     */
    private int m_net_channel_state = 0;

    private long m_id_counter = 0;

    public ApplicationModel()
    {
        Log.d("ApplicationModel", "Create ApplicationModel");
    }

    /**
     * Listener for UI parts. It only hears about the current object, so its methods carry no
     * object argument.
     */
    public interface IAkObjectCallback
    {
        void OnChangeSettingsOrStates();
        void OnNewExchangeEvent(AK_Object.LogRecord log_rec, boolean new_msg_signal);
        void OnPowerDownSignal();
        void OnAlarmSignal();
        void OnFireSignal();
        void OnGuardSignal(boolean armed);
        void OnChangeConnectSignal(boolean connected);
        void OnCallMedicSignal();
        void OnCallPoliceSignal();
        void OnCallFiremanSignal();
        boolean OnAskUserForSendSMS(AK_Message.TYPE msg_type);
    }

    /**
     * Platform side of the model. It receives every object's signals, persistence requests,
     * delayed-action scheduling, text lookups, SMS sending and the server connection.
     */
    public interface IModelAdapter
    {
        void OnVisibleUI(boolean visible);

        void OnMustSave();

        void OnNewExchangeEvent(AK_Object ak_object, AK_Object.LogRecord log_rec, boolean new_msg_signal);

        void OnPowerDownSignal(AK_Object ak_object);
        void OnAlarmSignal(AK_Object ak_object);
        void OnFireSignal(AK_Object ak_object);
        void OnGuardSignal(AK_Object ak_object, boolean armed);
        void OnChangeConnectSignal(AK_Object ak_object, boolean connected);
        void OnCallMedicSignal(AK_Object ak_object);
        void OnCallPoliceSignal(AK_Object ak_object);
        void OnCallFiremanSignal(AK_Object ak_object);

        void OnStopSignal();
        void OnUpdateSignals();

        /**
         * action_tag is either an object/action pair packed by get_ActionTAG_from_ObjectAction or
         * -1 for a settings refresh, and OnDelayedHandler decodes the same tags.
         */
        boolean BeginDelayedAction(int action_tag, int arg1, int arg2, Object object, long delay_millis);
        void EndDelayedAction(int action_tag);

        String getTimeStamp();
        String getTextMessageType(AK_Message.TYPE type);
        String getTextMessageResult(AK_Object.RESULT result);
        String getTextMessageField(AK_Message.FIELD field);
        String getTextMessageBlock(AK_Message.BLOCK_TYPE type);
        String getTextMessageArmState(boolean armed);
        String getTextMessagePowerState(boolean power_on);

        boolean IsAvailableSMSChannel();
        boolean SendSMS(String phone, String body);

        void OpenWebConn(String url, int delay_ms);
        void CloseWebConn();
        boolean SendWebConn(Action tran_action);
    }

    /**
     * No-op implementation to subclass when only a few events matter. Because OnAskUserForSendSMS
     * returns false, a stub never approves sending.
     */
    public static class AkObjectCallbackStub implements IAkObjectCallback
    {
        public AkObjectCallbackStub() {}
        public void OnChangeSettingsOrStates() {}
        public void OnNewExchangeEvent(AK_Object.LogRecord log_rec, boolean new_msg_signal) {}
        public void OnPowerDownSignal() {}
        public void OnAlarmSignal() {}
        public void OnFireSignal() {}
        public void OnGuardSignal(boolean armed) {}
        public void OnChangeConnectSignal(boolean connected) {}
        public void OnCallMedicSignal() {}
        public void OnCallPoliceSignal() {}
        public void OnCallFiremanSignal() {}
        public boolean OnAskUserForSendSMS(AK_Message.TYPE msg_type) { return false; }
    }

    public boolean is_AkObjectCallbacks()
    {
        return !m_user_callbaks.isEmpty();
    }

    /**
     * Returns false and changes nothing on a null tag or callback. The adapter gets
     * OnVisibleUI(true) only on the move from no callbacks to some, so adding a second tag, or
     * replacing one, is silent.
     */
    public boolean add_AkObjectCallback(String tag, IAkObjectCallback callback)
    {
        Log.d("ApplicationModel", "add_AkObjectCallback ("+tag+", "+callback+")");

        boolean res = false;
        if ((tag != null) && (callback != null)) {
            boolean save_empty = !is_AkObjectCallbacks();
            m_user_callbaks.put(tag, callback);
            res = true;
            if (save_empty && is_AkObjectCallbacks() && (m_ModelAdapter != null))
                m_ModelAdapter.OnVisibleUI(true);
        }
        return res;
    }

    /**
     * Mirror of add: OnVisibleUI(false) fires only when the last callback goes. Removing an
     * unknown tag leaves both the map and the adapter untouched.
     */
    public void rem_AkObjectCallback(String tag)
    {
        Log.d("ApplicationModel", "rem_AkObjectCallback ("+tag+")");
        if (tag != null) {
            boolean save_empty = !is_AkObjectCallbacks();
            m_user_callbaks.remove(tag);
            if (!save_empty && !is_AkObjectCallbacks() && (m_ModelAdapter != null))
                m_ModelAdapter.OnVisibleUI(false);
        }
    }

    public void set_ModelAdapter(IModelAdapter model_adapter)
    {
        m_ModelAdapter = model_adapter;
    }

    public boolean is_ModelAdapter()
    {
        return m_ModelAdapter != null;
    }

    public IModelAdapter get_ModelAdapter()
    {
        return m_ModelAdapter;
    }

    /**
     * Unlike set_ModelAdapter(null), this first resets the channel state and closes the connection
     * while the adapter is still reachable. It then tells every object, with -1 and false, that it
     * is offline.
     */
    public void rem_ModelAdapter()
    {
        m_net_channel_state = 0;
        if (m_ModelAdapter != null) {
            m_ModelAdapter.CloseWebConn();
            m_ModelAdapter = null;
        }

        for (AK_Object ak_object : m_arr_AK_Object)
            if (ak_object != null) ak_object.HandleChangeInetSMSState(-1, false);
    }

    public int get_AK_Object_Count()
    {
        return m_arr_AK_Object.size();
    }

    public int indexOf_cur_AK_Object()
    {
        return m_curr_AK_Object;
    }

    public int indexOf_AK_Object(AK_Object ak_object)
    {
        return (ak_object != null) ? m_arr_AK_Object.indexOf(ak_object) : -1;
    }

    /**
     * An out-of-range index returns null and keeps the old selection. A valid one triggers a save,
     * since the current index is part of get_Saving.
     */
    public AK_Object select_AK_Object(int index_ak_object)
    {
        if ((index_ak_object >= 0) && (index_ak_object < m_arr_AK_Object.size())) {
            m_curr_AK_Object = index_ak_object;
            OnMustSave();
            return m_arr_AK_Object.get(m_curr_AK_Object);
        } else return null;
    }

    /**
     * Looks the object up with indexOf, so a null or foreign object returns null without changing
     * the selection.
     */
    public AK_Object select_AK_Object(AK_Object ak_object)
    {
        int index_ak = m_arr_AK_Object.indexOf(ak_object);
        if (index_ak >= 0) {
            m_curr_AK_Object = index_ak;
            OnMustSave();
            return m_arr_AK_Object.get(m_curr_AK_Object);
        } else return null;
    }

    /**
     * Only a negative index yields null; any other value indexes the list directly.
     */
    public AK_Object get_AK_Object()
    {
        return (m_curr_AK_Object >= 0) ? m_arr_AK_Object.get(m_curr_AK_Object) : null;
    }

    public AK_Object get_AK_Object(int index_ak_object)
    {
        return ((index_ak_object >= 0) && (index_ak_object < m_arr_AK_Object.size())) ?
                m_arr_AK_Object.get(index_ak_object) : null;
    }

    /**
     * The new object becomes current, so a later save records it as selected. ArrayList.add
     * returns true, so the false branch is not taken here.
     */
    public boolean add_AK_Object(String ak_name)
    {
        boolean res = false;
        if (m_arr_AK_Object.add(new AK_Object(this, ak_name))) {
            m_curr_AK_Object = m_arr_AK_Object.size() - 1;
            OnMustSave();
            res = true;
        }
        return res;
    }

    /**
     * Removing the current object moves the selection to index 0, or to -1 when the list is now
     * empty. Removing one before it shifts the index down: current 2, remove 0, and current
     * becomes 1. Removing one after it leaves the index alone.
     */
    public boolean remove_AK_Object(int index_ak_object)
    {
        boolean res = false;
        if ((index_ak_object >= 0) && (index_ak_object < m_arr_AK_Object.size()))
            if (m_arr_AK_Object.size() > 0) {
                int save_curr_AK_Object = indexOf_cur_AK_Object();
                AK_Object object = m_arr_AK_Object.get(index_ak_object);
                if (m_arr_AK_Object.remove(object)) {
                    if (index_ak_object == save_curr_AK_Object)
                        m_curr_AK_Object = (!m_arr_AK_Object.isEmpty()) ? 0 : -1;
                    else if (index_ak_object < save_curr_AK_Object)
                        // keep pointing at the same object after the shift
                        m_curr_AK_Object--;
                    OnMustSave();
                    res = true;
                }
            }
        return res;
    }

    public String get_Login()
    {
        return m_login;
    }

    /**
     * A null login counts as "". Any real change saves and restarts the server connection through
     * OnChangeServerEnable(0). Clearing the login also switches the server off.
     */
    public boolean set_Login(String login)
    {
        Log.d("ApplicationModel", "set_Login");
        if (login == null) login = "";
        boolean res = false;
        if (!login.equals(m_login)) {
            m_login = login;
            if (m_login.isEmpty()) m_server_enable = false;

            OnMustSave();
            OnChangeServerEnable(0);
            res = true;
        }
        return res;
    }

    public String get_ServerAddr()
    {
        return m_server_addr;
    }

    /**
     * Unlike set_Login, a null value is ignored and returns false. An empty address switches the
     * server off before the connection is restarted.
     */
    public boolean set_ServerAddr(String server_addr)
    {
        Log.d("ApplicationModel", "set_ServerAddr");
        boolean res = false;
        if ((server_addr != null) && (!server_addr.equals(m_server_addr))) {
            m_server_addr = server_addr;
            if (m_server_addr.isEmpty()) m_server_enable = false;

            OnMustSave();
            OnChangeServerEnable(0);

            res = true;
        }
        return res;
    }

    public String get_ServerPort()
    {
        return m_server_port;
    }

    /**
     * An empty port is allowed; get_ServerURL then leaves the port out.
     */
    public boolean set_ServerPort(String server_port)
    {
        Log.d("ApplicationModel", "set_ServerPort");
        boolean res = false;
        if ((server_port != null) && (!server_port.equals(m_server_port))) {
            m_server_port = server_port;

            OnMustSave();
            OnChangeServerEnable(0);

            res = true;
        }
        return res;
    }

    public String get_ServerURL()
    {
        String res = "ws://" + m_server_addr;
        if (!m_server_port.isEmpty())
            res += ":" + m_server_port;
        return res;
    }

    public boolean is_ServerEnable()
    {
        return m_server_enable;
    }

    /**
     * A request to enable becomes false while the address or login is empty, so it changes nothing
     * if the server was already off. The result reports whether the stored flag changed.
     */
    public boolean set_ServerEnable(boolean server_enable)
    {
        Log.d("ApplicationModel", "set_ServerEnable");
        boolean res = false;
        if (m_server_addr.isEmpty()) server_enable = false;
        if (m_login.isEmpty()) server_enable = false;
        if (m_server_enable != server_enable) {
            m_server_enable = server_enable;

            OnMustSave();
            OnChangeServerEnable(0);

            res = true;
        }
        return res;
    }

    /**
     * Off if any object is Off (the loop stops there), else On if any is On, else None. None is
     * also the result for an empty list.
     */
    public AK_Object.POWER_STATE get_SummaryGoodPower()
    {
        AK_Object.POWER_STATE res = AK_Object.POWER_STATE.None;
        for (AK_Object ak_object : m_arr_AK_Object) {
            if (ak_object == null) continue;
            AK_Object.POWER_STATE state = ak_object.get_GoodPower();
            if (state == AK_Object.POWER_STATE.Off) {
                res = AK_Object.POWER_STATE.Off;
                break;
            } else if (state == AK_Object.POWER_STATE.On) {
                res = AK_Object.POWER_STATE.On;
            }
        }
        return res;
    }

    /**
     * Starts from AK_Object.PartStateDefault and folds each object's state into the running
     * result, so the combining rule lives in AK_Object.get_SummaryFullPartsState.
     */
    public AK_Object.IPartState get_SummaryFullPartsState()
    {
        AK_Object.IPartState res = AK_Object.PartStateDefault;
        for (AK_Object ak_object : m_arr_AK_Object)
            if (ak_object != null) res = ak_object.get_SummaryFullPartsState(res);
        return res;
    }

    /**
     * Returns the first object in list order with the signal set, or null. The other three finders
     * below work the same way.
     */
    public AK_Object find_Power_Down_Signal()
    {
        for (AK_Object ak_object : m_arr_AK_Object)
            if ((ak_object != null) && ak_object.is_Power_Down_Signal())
                return ak_object;
        return null;
    }

    public AK_Object find_Disarm_Signal()
    {
        for (AK_Object ak_object : m_arr_AK_Object)
            if ((ak_object != null) && ak_object.is_Disarm_Signal())
                return ak_object;
        return null;
    }

    public AK_Object find_Alarm_Signal()
    {
        for (AK_Object ak_object : m_arr_AK_Object)
            if ((ak_object != null) && ak_object.is_Alarm_Signal())
                return ak_object;
        return null;
    }

    public AK_Object find_Fire_Signal()
    {
        for (AK_Object ak_object : m_arr_AK_Object)
            if ((ak_object != null) && ak_object.is_Fire_Signal())
                return ak_object;
        return null;
    }

    /**
     * The stored value is masked to the low twelve bits, and a changed value triggers a save.
     */
    public void setLoggingMask(int mask)
    {
        if (mask != m_logging_mask) {
            m_logging_mask = mask & 0xfff;
            OnMustSave();
        }
    }

    /**
     * Clears the bit at the type's ordinal: ordinal 3 clears 0x8, turning 0xfff into 0xff7. A null
     * type does nothing.
     */
    public void remTypeFromLoggingMask(AK_Object.LOG_RECORD_TYPE item)
    {
        if (item != null) {
            int mask = m_logging_mask & ~(1 << item.ordinal());
            setLoggingMask(mask);
        }
    }

    public int get_Volume()
    {
        return m_volume;
    }

    /**
     * Accepts 0 to 100 inclusive. A value outside that range, or equal to the current one, returns
     * false without saving.
     */
    public boolean set_Volume(int volume)
    {
        boolean res = false;
        if (volume >= 0) {
            if (volume <= 100)
                if (volume != m_volume) {
                    m_volume = volume;
                    OnMustSave();

                    res = true;
                }
        }
        return res;
    }

    /**
     * Returns the counter and then advances it. After 0xFFFFFFFF is handed out, the next Id is 1,
     * so values stay within 32 bits and 0 is only issued on the first call.
     */
    public long newID()
    {
        long res = m_id_counter;
        m_id_counter++;
        if (m_id_counter >= 0x100000000L) m_id_counter = 1;
        return res;
    }

    /**
     * Packs the action's ordinal above the object's list index: ordinal 2 and index 3 give (2 <<
     * 8) | 3 = 515. An object not in the list yields -2, which is ignored when decoded and is
     * distinct from the -1 refresh tag.
     */
    private int get_ActionTAG_from_ObjectAction(AK_Object ak_object, AK_Object.ASYNCH_ACTION action)
    {
        int res = -2;
        int ak_obj_idx = indexOf_AK_Object(ak_object);
        if (ak_obj_idx >= 0) res = (action.ordinal() << 8) | ak_obj_idx;
        return res;
    }

    /**
     * Reverses the packing: (515 >> 8) & 0xFF gives ordinal 2. A negative tag gives null.
     */
    private AK_Object.ASYNCH_ACTION get_Action_from_ActionTAG(int act_TAG)
    {
        return (act_TAG >= 0) ? AK_Object.ASYNCH_ACTION.values()[(act_TAG >> 8) & 0xFF] : null;
    }

    /**
     * 515 & 0xFF gives index 3, looked up with bounds checking, so an index past the end yields
     * null.
     */
    private AK_Object get_Object_from_ActionTAG(int act_TAG)
    {
        return (act_TAG >= 0) ? get_AK_Object(act_TAG & 0xFF) : null;
    }

    /**
     * UI callbacks hear only about the current object or a null object. The adapter's
     * OnUpdateSignals runs for every object regardless.
     */
    private void OnChangeSettingsOrStates(AK_Object ak_object)
    {
        if ((ak_object == null) || (ak_object == get_AK_Object()))
            for (IAkObjectCallback callback : m_user_callbaks.values())
                if (callback != null) callback.OnChangeSettingsOrStates();

        OnUpdateSignals();
    }
    /**
     * Saves and queues a refresh for the current object; the public overload takes the object that
     * changed instead.
     */
    private void OnMustSave()
    {
        if (m_ModelAdapter != null) m_ModelAdapter.OnMustSave();

        BeginOnChangeSettingsOrStates(get_AK_Object());
    }

    public int getLoggingMask()
    {
        return m_logging_mask;
    }

    /**
     * Called from AK_Object after its settings change. The refresh goes through the delayed-action
     * path, so UI callbacks are reached from OnDelayedHandler rather than directly inside this
     * call.
     */
    public void OnMustSave(AK_Object ak_object)
    {
        if (m_ModelAdapter != null) m_ModelAdapter.OnMustSave();

        BeginOnChangeSettingsOrStates(ak_object);
    }

    /**
     * Every signal method below follows one pattern: UI callbacks are told only when the object is
     * the current one, while the adapter is told about every object.
     */
    public void OnNewExchangeEvent(AK_Object ak_object, AK_Object.LogRecord log_rec, boolean new_msg_signal)
    {
        if ((ak_object != null) && (ak_object == get_AK_Object()))
            for (IAkObjectCallback callback : m_user_callbaks.values())
                if (callback != null) callback.OnNewExchangeEvent(log_rec, new_msg_signal);
        if (m_ModelAdapter != null) m_ModelAdapter.OnNewExchangeEvent(ak_object, log_rec, new_msg_signal);
    }

    public void OnPowerDownSignal(AK_Object ak_object)
    {
        if ((ak_object != null) && (ak_object == get_AK_Object()))
            for (IAkObjectCallback callback : m_user_callbaks.values())
                if (callback != null) callback.OnPowerDownSignal();
        if (m_ModelAdapter != null) m_ModelAdapter.OnPowerDownSignal(ak_object);
    }

    public void OnAlarmSignal(AK_Object ak_object)
    {
        if ((ak_object != null) && (ak_object == get_AK_Object()))
            for (IAkObjectCallback callback : m_user_callbaks.values())
                if (callback != null) callback.OnAlarmSignal();
        if (m_ModelAdapter != null) m_ModelAdapter.OnAlarmSignal(ak_object);
    }

    public void OnFireSignal(AK_Object ak_object)
    {
        if ((ak_object != null) && (ak_object == get_AK_Object()))
            for (IAkObjectCallback callback : m_user_callbaks.values())
                if (callback != null) callback.OnFireSignal();
        if (m_ModelAdapter != null) m_ModelAdapter.OnFireSignal(ak_object);
    }

    public void OnGuardSignal(AK_Object ak_object, boolean armed)
    {
        if ((ak_object != null) && (ak_object == get_AK_Object()))
            for (IAkObjectCallback callback : m_user_callbaks.values())
                if (callback != null) callback.OnGuardSignal(armed);
        if (m_ModelAdapter != null) m_ModelAdapter.OnGuardSignal(ak_object, armed);
    }

    public void OnChangeConnectSignal(AK_Object ak_object, boolean connected)
    {
        Log.d("ApplicationModel", "OnChangeConnectSignal "+ak_object.get_Name()+", "+connected);
        if ((ak_object != null) && (ak_object == get_AK_Object()))
            for (IAkObjectCallback callback : m_user_callbaks.values())
                if (callback != null) callback.OnChangeConnectSignal(connected);
        if (m_ModelAdapter != null) m_ModelAdapter.OnChangeConnectSignal(ak_object, connected);
    }

    public void OnCallMedicSignal(AK_Object ak_object)
    {
        if ((ak_object != null) && (ak_object == get_AK_Object()))
            for (IAkObjectCallback callback : m_user_callbaks.values())
                if (callback != null) callback.OnCallMedicSignal();
        if (m_ModelAdapter != null) m_ModelAdapter.OnCallMedicSignal(ak_object);
    }

    public void OnCallPoliceSignal(AK_Object ak_object)
    {
        if ((ak_object != null) && (ak_object == get_AK_Object()))
            for (IAkObjectCallback callback : m_user_callbaks.values())
                if (callback != null) callback.OnCallPoliceSignal();
        if (m_ModelAdapter != null) m_ModelAdapter.OnCallPoliceSignal(ak_object);
    }

    public void OnCallFiremanSignal(AK_Object ak_object)
    {
        if ((ak_object != null) && (ak_object == get_AK_Object()))
            for (IAkObjectCallback callback : m_user_callbaks.values())
                if (callback != null) callback.OnCallFiremanSignal();
        if (m_ModelAdapter != null) m_ModelAdapter.OnCallFiremanSignal(ak_object);
    }

    public void OnUpdateSignals()
    {
        if (m_ModelAdapter != null) m_ModelAdapter.OnUpdateSignals();
    }

    public void OnStopSignal()
    {
        if (m_ModelAdapter != null) m_ModelAdapter.OnStopSignal();
    }

    /**
     * Returns false when the adapter, object or action is missing; otherwise it returns the
     * adapter's answer for the packed tag.
     */
    public boolean BeginDelayedAction(AK_Object ak_object, AK_Object.ASYNCH_ACTION action, int arg1, int arg2, Object object, long delay_millis)
    {
        return ((ak_object != null) && (action != null) && (is_ModelAdapter())) ? get_ModelAdapter().BeginDelayedAction(
                get_ActionTAG_from_ObjectAction(ak_object, action), arg1, arg2, object, delay_millis) : false;
    }

    /**
     * Uses the same packing as BeginDelayedAction, so the object and action pair names the pending
     * action to cancel.
     */
    public void EndDelayedAction(AK_Object ak_object, AK_Object.ASYNCH_ACTION action)
    {
        if ((ak_object != null) && (action != null) && (is_ModelAdapter()))
            get_ModelAdapter().EndDelayedAction(
                    get_ActionTAG_from_ObjectAction(ak_object, action));
    }

    /**
     * Uses tag -1 with zero delay and the object as payload; OnDelayedHandler maps -1 to
     * OnChangeSettingsOrStates.
     */
    private void BeginOnChangeSettingsOrStates(AK_Object ak_object)
    {
        if (is_ModelAdapter()) get_ModelAdapter().
                BeginDelayedAction(-1, 0, 0, ak_object, 0);
    }

    /**
     * This and the text getters below return "" when there is no adapter.
     */
    public String getTimeStamp()
    {
        return (m_ModelAdapter != null) ? m_ModelAdapter.getTimeStamp() : "";
    }

    public String getTextMessageType(AK_Message.TYPE type)
    {
        return (m_ModelAdapter != null) ? m_ModelAdapter.getTextMessageType(type) : "";
    }

    public String getTextMessageResult(AK_Object.RESULT result)
    {
        return (m_ModelAdapter != null) ? m_ModelAdapter.getTextMessageResult(result) : "";
    }

    public String getTextMessageField(AK_Message.FIELD field)
    {
        return (m_ModelAdapter != null) ? m_ModelAdapter.getTextMessageField(field) : "";
    }

    public String getTextMessageBlock(AK_Message.BLOCK_TYPE type)
    {
        return (m_ModelAdapter != null) ? m_ModelAdapter.getTextMessageBlock(type) : "";
    }

    public String getTextMessageArmState(boolean armed)
    {
        return (m_ModelAdapter != null) ? m_ModelAdapter.getTextMessageArmState(armed) : "";
    }

    public String getTextMessagePowerState(boolean power_on)
    {
        return (m_ModelAdapter != null) ? m_ModelAdapter.getTextMessagePowerState(power_on) : "";
    }

    /**
     * One above the highest number in use: numbers 3 and 7 give 8, and an empty list gives 1. The
     * result is cast to short.
     */
    public short getNewObjectsNumber()
    {
        int res = 0;
        for (AK_Object ak_object : m_arr_AK_Object)
            if (ak_object != null) {
                int ak_num_check = ak_object.get_AK_Number();
                if (res < ak_num_check) res = ak_num_check;
            }
        res++;
        return (short) res;
    }

    public boolean IsAvailableSMSChannel()
    {
        return (m_ModelAdapter != null) ? m_ModelAdapter.IsAvailableSMSChannel() : false;
    }

    /**
     * Returns false for a null object or a missing adapter. The object is only used for logging;
     * the adapter sends to the given phone.
     */
    public boolean SendSMS(AK_Object ak_object, String phone, String body)
    {
        if (ak_object != null) {
            Log.d("ApplicationModel", "SendSMS "+ak_object.get_Name()+", "+phone+", "+body);
            if (m_ModelAdapter != null) return m_ModelAdapter.SendSMS(phone, body);
        }
        return false;
    }

    /**
     * Any object's net setting change restarts the connection, so the next authorization carries
     * the updated object list.
     */
    public void OnChangeNetEnable(AK_Object ak_object)
    {
        if (ak_object != null) {
            Log.d("ApplicationModel", "OnChangeNetEnable "+ak_object.get_Name());
            OnChangeServerEnable(0);
        }
    }

    /**
     * Stamps the command with the login, a fresh Id and the object's number. Returns false when
     * the adapter is missing or the channel is not yet authorized.
     */
    public boolean SendNetCommand(AK_Object ak_object, String password, String command)
    {
        if (ak_object != null) {
            Log.d("ApplicationModel", "SendNetCommand "+ak_object+", "+command);
            // commands go out only once the server has confirmed authorization
            if ((m_ModelAdapter != null) && (m_net_channel_state == 2)) {
                AkCommandAction trn_action = new AkCommandAction(m_login);
                trn_action.Id = newID();
                trn_action.AK = ak_object.get_AK_Number();
                trn_action.Pass = password;
                trn_action.Message = command;
                return SendWebConn(trn_action);
            }
        }
        return false;
    }

    /**
     * Always starts from a closed channel: it resets the state to 0, closes the connection and
     * marks each object offline. It reopens only when the server is enabled, the address and login
     * are set and an adapter exists. The delay lets reconnects after a close or failure wait.
     */
    private void OnChangeServerEnable(int delay_millis)
    {
        Log.d("ApplicationModel", "OnChangeServerEnable "+String.valueOf(delay_millis));
        m_net_channel_state = 0;
        if (m_ModelAdapter != null) m_ModelAdapter.CloseWebConn();
        for (AK_Object ak_object : m_arr_AK_Object)
            if (ak_object != null) ak_object.HandleChangeInetSMSState(-1, false);

        if (m_server_enable &&
              (!m_server_addr.isEmpty()) &&
              (!m_login.isEmpty()) &&
              (m_ModelAdapter != null))
            m_ModelAdapter.OpenWebConn(get_ServerURL(), delay_millis);
    }

    private boolean SendWebConn(Action tran_action)
    {
        return (m_ModelAdapter != null) ? m_ModelAdapter.SendWebConn(tran_action) : false;
    }

    /**
     * Asks every UI callback, even after one agrees, and returns true if any did. For a
     * non-current object nobody is asked and the answer is false.
     */
    public boolean AskUserForSendSMS(AK_Object ak_object, AK_Message.TYPE msg_type)
    {
        boolean res = false;
        if ((ak_object != null) && (ak_object == get_AK_Object()))
            for (IAkObjectCallback callback : m_user_callbaks.values())
                if (callback != null)
                    if (callback.OnAskUserForSendSMS(msg_type)) res = true;
        return res;
    }

    /**
     * The phone number is passed to every object in the list, and so is the one in
     * HandleNoDelivery.
     */
    public void HandleNoSent(String phone)
    {
        for (AK_Object ak_object : m_arr_AK_Object)
            if (ak_object != null) ak_object.HandleNoSent(phone);
    }

    public void HandleNoDelivery(String phone)
    {
        for (AK_Object ak_object : m_arr_AK_Object)
            if (ak_object != null) ak_object.HandleNoDelivery(phone);
    }

    /**
     * Every object is offered the message, even after one has accepted it. Returns true when at
     * least one accepts, and false for a null phone or text.
     */
    public boolean HandleReceiveSMS(String phone, String msg_text)
    {
        boolean res = false;
        if ((phone != null) && (msg_text != null))
            for (AK_Object ak_object : m_arr_AK_Object)
                if ((ak_object != null) && (ak_object.HandleReceiveSMS(phone, msg_text)))
                    res = true;
        return res;
    }

    /**
     * Messages for another login are dropped, while a missing login is accepted. "result" is only
     * logged. A "result.auth" without "ok" returns at once; with "ok" it marks the channel
     * authorized and falls through to apply its States like "event.ak_state". A "message" is
     * always answered.
     */
    public void HandleReceiveNetMessage(CommonRecAction rec_action)
    {
        Log.d("ApplicationModel", "HandleReceiveNetMessage");
        if ((rec_action != null) && (rec_action.Type != null) && (!rec_action.Type.isEmpty()) &&
              ((rec_action.Login == null) || (rec_action.Login.equals(m_login))))
        {
            Log.d("ApplicationModel", "rec_action.Type="+rec_action.Type);
            if (rec_action.Type.equalsIgnoreCase("result")) {
                Log.d("ApplicationModel", "rec_action.Result="+rec_action.Result);
            } else {
                if (rec_action.Type.equalsIgnoreCase("result.auth")) {
                    if ((rec_action.Result != null) && (rec_action.Result.equalsIgnoreCase("ok"))) {
                        Log.d("ApplicationModel", "rec_action.Result="+rec_action.Result);
                        m_net_channel_state = 2;
                    } else return;
                }
                if (rec_action.Type.equalsIgnoreCase("event.ak_state") ||
                      rec_action.Type.equalsIgnoreCase("result.auth")) {
                    // Each reported state is applied to every object along with its number. Any
                    // state other than "online" (case ignored), null included, counts as offline.
                    if ((rec_action.States != null) && !rec_action.States.isEmpty()) {
                        for (AkState ak_state : rec_action.States)
                            for (AK_Object ak_object : m_arr_AK_Object)
                                if (ak_object != null)
                                    if ("online".equalsIgnoreCase(ak_state.State))
                                        ak_object.HandleChangeInetSMSState(ak_state.AK, true);
                                    else
                                        ak_object.HandleChangeInetSMSState(ak_state.AK, false);
                    }
                }
                // The reply reuses the incoming Id and starts as "error". It becomes "ok", with
                // the number filled in, when any object accepts the text.
                if (rec_action.Type.equalsIgnoreCase("message")) {
                    ActionResult trn_action = new ActionResult();
                    trn_action.Id = rec_action.Id;
                    trn_action.Result = "error";
                    if ((rec_action.AK != -1) && (rec_action.Message != null))
                        for (AK_Object ak_object : m_arr_AK_Object)
                            if ((ak_object != null) && ak_object.HandleReceiveInetSMS(rec_action.AK, rec_action.Message)) {
                                trn_action.AK = rec_action.AK;
                                trn_action.Result = "ok";
                            }
                    SendWebConn(trn_action);
                }
            }
        }
    }

    /**
     * Moves the channel to state 1 and sends authorization with the login, plus the number and
     * password of each net-enabled object. The list may be empty, and nothing is sent without an
     * adapter.
     */
    public void HandleNetOpened(String msg_details)
    {
        Log.d("ApplicationModel", "HandleNetOpened ");
        if (m_ModelAdapter != null) {
            m_net_channel_state = 1;

            AuthorizeCommand trn_action = new AuthorizeCommand(m_login);
            trn_action.Id = newID();
            trn_action.Objects = new ArrayList<>();
            for (AK_Object ak_object : m_arr_AK_Object)
                if (ak_object != null) {
                    if (ak_object.is_NetEnable()) {
                        AkPass ak_pass = new AkPass();
                        ak_pass.AK = ak_object.get_AK_Number();
                        ak_pass.Pass = ak_object.get_Password();
                        trn_action.Objects.add(ak_pass);
                    }
                }
            SendWebConn(trn_action);
        }
    }

    /**
     * Reconnects after a 10 s delay, while a failure waits 30 s. Both go through
     * OnChangeServerEnable, which will not reopen while the server is disabled.
     */
    public void HandleNetClosed(String msg_details)
    {
        Log.d("ApplicationModel", "HandleNetClosed ");

        OnChangeServerEnable(10_000);
    }

    public void HandleNetFailure(String msg_details)
    {
        Log.d("ApplicationModel", "HandleNetFailure ");
        OnChangeServerEnable(30_000);
    }

    /**
     * Non-negative tags are unpacked to an object and an action and handed to that object. Tag -1
     * refreshes UI state for the object passed as payload. Other negative tags, such as -2, are
     * dropped.
     */
    public void OnDelayedHandler(int action_tag, int arg1, int arg2, Object object)
    {
        if (action_tag >= 0) {
            AK_Object ak_object = get_Object_from_ActionTAG(action_tag);
            if (ak_object != null) {
                AK_Object.ASYNCH_ACTION action = get_Action_from_ActionTAG(action_tag);
                ak_object.OnDelayedHandler(action, arg1, arg2, object);
            }
        } else
            if (action_tag == -1) OnChangeSettingsOrStates((AK_Object)object);
    }

    /**
     * Serializable snapshot produced by get_Saving and consumed by set_Saving.
     */
    public static class ModelSaving implements Serializable
    {
        public AK_Object.Saving[] AK_Savings;
        public AuthorizationSaving Authorization;
        public ServerSaving ServerParams;
        public int Logging_Mask;
        public int Volume;
        public int Current_AK;
    }
    public static class ServerSaving implements Serializable
    {
        public String Addr;
        public String Port;
        public boolean Enable;
    }
    public static class AuthorizationSaving implements Serializable
    {
        public String Login;
    }

    /**
     * Saves the objects in list order, so Current_AK still indexes the same object on restore.
     */
    public ModelSaving get_Saving()
    {
        ModelSaving res = new ModelSaving();
        res.AK_Savings = new AK_Object.Saving[m_arr_AK_Object.size()];
        for (int i = 0; i < res.AK_Savings.length; i++)
            res.AK_Savings[i] = m_arr_AK_Object.get(i).get_Saving();
        res.Authorization = new AuthorizationSaving();
        res.Authorization.Login = m_login;
        res.ServerParams = new ServerSaving();
        res.ServerParams.Addr = m_server_addr;
        res.ServerParams.Port = m_server_port;
        res.ServerParams.Enable = m_server_enable;
        res.Logging_Mask = m_logging_mask;
        res.Volume = m_volume;
        res.Current_AK = m_curr_AK_Object;
        return res;
    }

    /**
     * Replaces all objects with new ones built from the snapshot. Null strings become "", and the
     * server flag is forced off without an address or login, matching set_ServerEnable. Mask,
     * volume and current index are copied as stored. A refresh is then queued and the connection
     * restarted with no delay, without calling OnMustSave.
     */
    public boolean set_Saving(ModelSaving ak_saving)
    {
        boolean res = false;
        if (ak_saving != null) {
            if (m_arr_AK_Object == null)
                m_arr_AK_Object = new ArrayList<>();
            else
                m_arr_AK_Object.clear();

            if (ak_saving.AK_Savings != null)
                for (int i = 0; i < ak_saving.AK_Savings.length; i++) {
                    AK_Object.Saving ak_save = ak_saving.AK_Savings[i];
                    AK_Object ak_obj = new AK_Object(this, ak_save);
                    m_arr_AK_Object.add(ak_obj);
                }

            if (ak_saving.Authorization != null) {
                m_login = ak_saving.Authorization.Login;
                if (m_login == null) m_login = "";
            } else m_login = "";

            if (ak_saving.ServerParams != null) {
                m_server_addr = ak_saving.ServerParams.Addr;
                if (m_server_addr == null) m_server_addr = "";
                m_server_port = ak_saving.ServerParams.Port;
                if (m_server_port == null) m_server_port = "";
                m_server_enable = ak_saving.ServerParams.Enable;
                if (m_server_addr.isEmpty()) m_server_enable = false;
                if (m_login.isEmpty()) m_server_enable = false;
            } else {
                m_server_addr = "";
                m_server_port = "";
                m_server_enable = false;
            }

            m_logging_mask = ak_saving.Logging_Mask;

            m_volume = ak_saving.Volume;

            m_curr_AK_Object = ak_saving.Current_AK;

            BeginOnChangeSettingsOrStates(get_AK_Object());

            OnChangeServerEnable(0);

            res = true;
        }
        return res;
    }
}
