package ru.ixvivik.sms_terminal.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

import ru.ixvivik.sms_terminal.model.AK_Message.BLOCK_TYPE;
import ru.ixvivik.sms_terminal.model.AK_Message.CHANNEL;
import ru.ixvivik.sms_terminal.model.AK_Message.FIELD;
import ru.ixvivik.sms_terminal.model.AK_Message.TYPE;

/**
 * Описывает охраняемый объект и обмен командами с ним.
 */

@SuppressWarnings("unused")
public class AK_Object {
	
	/**
	 * Интерфейс для связи с моделью.
	 */
	public interface ModelCallback {
		void OnMustSave(AK_Object ak_obj);
		void OnChangeNetEnable(AK_Object ak_obj);
		void OnChangeConnectSignal(AK_Object ak_obj, boolean state);
		void OnNewExchangeEvent(AK_Object ak_obj, LogRecord record, boolean new_signal);
		boolean SendSMS(AK_Object ak_obj, String phone, String msg);
		boolean IsAvailableSMSChannel();
		boolean SendNetCommand(AK_Object ak_obj, String password, String cmd);
		boolean AskUserForSendSMS(AK_Object ak_obj, TYPE msg_type);
		void OnPowerDownSignal(AK_Object ak_obj);
		void OnGuardSignal(AK_Object ak_obj, boolean is_armed);
		void OnAlarmSignal(AK_Object ak_obj);
		void OnFireSignal(AK_Object ak_obj);
		void OnCallMedicSignal(AK_Object ak_obj);
		void OnCallPoliceSignal(AK_Object ak_obj);
		void OnCallFiremanSignal(AK_Object ak_obj);
		void OnUpdateSignals();
		/**
		 * Returns false when the action could not be scheduled; SendResult then runs the handler
		 * directly instead.
		 */
		boolean BeginDelayedAction(AK_Object ak_obj, ASYNCH_ACTION action, int arg1, int arg2, Object arg3, long delayMillis);
		void EndDelayedAction(AK_Object ak_obj, ASYNCH_ACTION action);
		short getNewObjectsNumber();
		String getTimeStamp();
		String getTextMessageType(TYPE type);
		String getTextMessageResult(RESULT result);
		String getTextMessageField(FIELD field);
		String getTextMessageBlock(BLOCK_TYPE block);
		String getTextMessageArmState(boolean is_armed);
		String getTextMessagePowerState(boolean is_good_power);
		/**
		 * Bit n enables journal records whose LOG_RECORD_TYPE ordinal is n; see add_LogRecord.
		 */
		int getLoggingMask();
	}

	/**
	 * Shared instance that reports an undefined part: number 0, state None, all flags false.
	 */
	public final static IPartState PartStateDefault = new PartStateDef();
	
	private ModelCallback m_ModelCallback;
	
	/**
	 * Интерфейс, описывающий состояние раздела
	 */
	public interface IPartState {
		public int get_Number();
		public PART_STATE get_State();
		public boolean is_Defined();
		public boolean is_Armed();
		public boolean is_Fire();
		public boolean is_Alarm();
	}

	/**
	 * Состояние раздела для несуществующих объектов. 
	 */
	protected static class PartStateDef implements IPartState {
		@Override public int get_Number() { return 0; }
		@Override public PART_STATE get_State() { return PART_STATE.None; }
		@Override public boolean is_Defined() { return false; }
		@Override public boolean is_Armed() { return false; }
		@Override public boolean is_Fire() { return false; }
		@Override public boolean is_Alarm() { return false; }
	}

	/**
	 * Состояние раздела
	 */
	protected static class PartState implements IPartState {
		/**
		 * The state enum packs three flags: armed, damaged and fire. Alarm means armed and damaged
		 * together; see the static is_ predicates at the end. Part numbers start at 1, and bit
		 * (number - 1) stands for the part in every parts mask.
		 */
		private final int m_Number;
		private PART_STATE m_State;

		public PartState() {
			m_Number = 0;
			m_State = PART_STATE.None;
		}

		public PartState(int _number) {
			m_Number = _number;
			m_State = PART_STATE.None;
		}

		public PartState(int _number, PART_STATE _state) {
			m_Number = _number;
			m_State = _state;
		}

		@Override public int get_Number() { return m_Number; }
		@Override public PART_STATE get_State() { return m_State; }
		@Override public boolean is_Defined() { return is_Defined(m_State); }
		@Override public boolean is_Armed() { return is_Armed(m_State); }
		public boolean is_Damaged() { return is_Damaged(m_State); }
		@Override public boolean is_Fire() { return is_Fire(m_State); }
		@Override public boolean is_Alarm() { return is_Alarm(m_State); }

		/**
		 * Clearing returns the part to None and drops every flag. Setting true on an already
		 * defined part changes nothing and returns false.
		 */
		public boolean set_Defined(boolean _is_defined)
		{
			boolean res = false;
			if(is_Defined() != _is_defined) {
				m_State = _is_defined ? PART_STATE.Defined : PART_STATE.None;
				res = true;
			}
			return res;
		}

		public boolean set_Armed(boolean _is_armed) 
		{
			boolean res;
			// Every setter first promotes None to Defined, so touching an undefined part defines
			// it. That promotion alone does not make the method return true.
			if(!is_Defined()) m_State = PART_STATE.Defined;
			if(is_Armed() != _is_armed) {
				if(_is_armed) {
					// Arming a Damaged part yields plain Armed, so the damaged flag is dropped
					// rather than turned into Alarm.
					if(m_State == PART_STATE.Defined) m_State = PART_STATE.Armed;
					else if(m_State == PART_STATE.Damaged) m_State = PART_STATE.Armed;
					else if(m_State == PART_STATE.Fire) m_State = PART_STATE.ArmedFire;
					else if(m_State == PART_STATE.DamagedFire) m_State = PART_STATE.ArmedFire;
				} else {
					// Disarming keeps the damaged flag: Alarm becomes Damaged and AlarmFire
					// becomes DamagedFire.
					if(m_State == PART_STATE.Armed) m_State = PART_STATE.Defined;
					else if(m_State == PART_STATE.Alarm) m_State = PART_STATE.Damaged;
					else if(m_State == PART_STATE.ArmedFire) m_State = PART_STATE.Fire;
					else if(m_State == PART_STATE.AlarmFire) m_State = PART_STATE.DamagedFire;
				}
				res = true;
			} else res = false;
			return res;
		}

		public boolean set_Fire(boolean _is_fire) 
		{
			boolean res;
			if(!is_Defined()) m_State = PART_STATE.Defined;
			if(is_Fire() != _is_fire) {
				if(_is_fire) {
					if(m_State == PART_STATE.Defined) m_State = PART_STATE.Fire;
					else if(m_State == PART_STATE.Damaged) m_State = PART_STATE.DamagedFire;
					else if(m_State == PART_STATE.Armed) m_State = PART_STATE.ArmedFire;
					else if(m_State == PART_STATE.Alarm) m_State = PART_STATE.AlarmFire;
				} else {
					if(m_State == PART_STATE.Fire) m_State = PART_STATE.Defined;
					else if(m_State == PART_STATE.DamagedFire) m_State = PART_STATE.Damaged;
					else if(m_State == PART_STATE.ArmedFire) m_State = PART_STATE.Armed;
					else if(m_State == PART_STATE.AlarmFire) m_State = PART_STATE.Alarm;
				}
				res = true;
			} else res = false;
			return res;
		}

		public boolean set_Alarm(boolean _is_alarm) 
		{
			boolean res;
			if(!is_Defined()) m_State = PART_STATE.Defined;
			if(is_Alarm() != _is_alarm) {
				if(_is_alarm) {
					// Raising an alarm always leaves the part both armed and damaged, whatever it
					// was before. For example, Defined and Damaged both become Alarm.
					if(m_State == PART_STATE.Defined) m_State = PART_STATE.Alarm;
					else if(m_State == PART_STATE.Damaged) m_State = PART_STATE.Alarm;
					else if(m_State == PART_STATE.Armed) m_State = PART_STATE.Alarm;
					else if(m_State == PART_STATE.Fire) m_State = PART_STATE.AlarmFire;
					else if(m_State == PART_STATE.DamagedFire) m_State = PART_STATE.AlarmFire;
					else if(m_State == PART_STATE.ArmedFire) m_State = PART_STATE.AlarmFire;
				} else {
					// Clearing the alarm drops both the armed and the damaged flag: Alarm goes to
					// Defined, not to Armed.
					if(m_State == PART_STATE.Alarm) m_State = PART_STATE.Defined;
					else if(m_State == PART_STATE.AlarmFire) m_State = PART_STATE.Fire;
				}
				res = true;
			} else res = false;
			return res;
		}

		public boolean set_Damaged(boolean _is_damaged) 
		{
			boolean res;
			if(!is_Defined()) m_State = PART_STATE.Defined;
			if(is_Damaged() != _is_damaged) {
				if(_is_damaged) {
					// Marking damage on an armed part clears the armed flag (Armed becomes
					// Damaged) instead of producing Alarm.
					if(m_State == PART_STATE.Defined) m_State = PART_STATE.Damaged;
					else if(m_State == PART_STATE.Armed) m_State = PART_STATE.Damaged;
					else if(m_State == PART_STATE.Fire) m_State = PART_STATE.DamagedFire;
					else if(m_State == PART_STATE.ArmedFire) m_State = PART_STATE.DamagedFire;
				} else {
					// Clearing damage from Alarm leaves the part Armed.
					if(m_State == PART_STATE.Damaged) m_State = PART_STATE.Defined;
					else if(m_State == PART_STATE.Alarm) m_State = PART_STATE.Armed;
					else if(m_State == PART_STATE.DamagedFire) m_State = PART_STATE.Fire;
					else if(m_State == PART_STATE.AlarmFire) m_State = PART_STATE.ArmedFire;
				}
				res = true;
			} else res = false;
			return res;
		}

		/**
		 * Merges another state into this one when building summaries. Fire is OR-ed, alarm beats
		 * armed, and armed beats damaged. Merging Armed and Damaged in either order gives Armed,
		 * never Alarm. Merging None adds nothing, so a summary built only from undefined parts
		 * stays None.
		 */
		public void add_State(PART_STATE _state) 
		{
			if(is_Defined(_state)) set_Defined(true);
			if(is_Fire(_state)) set_Fire(true);
			if(is_Alarm(_state)) {
				set_Alarm(true);
			} else if(is_Armed(_state)) {
				set_Armed(true);
			} else if(is_Damaged(_state)) {
				// Damage is taken over only while the summary is not armed; otherwise set_Damaged
				// would turn an armed summary into Damaged.
				if(!is_Armed()) set_Damaged(true);
			}
		}

		public static boolean is_Defined(PART_STATE _state) { return (_state != PART_STATE.None); }
		/**
		 * True for Alarm and AlarmFire too, since an alarm implies the armed flag.
		 */
		public static boolean is_Armed(PART_STATE _state) { return ((_state == PART_STATE.Armed) || (_state == PART_STATE.ArmedFire) || (_state == PART_STATE.Alarm) || (_state == PART_STATE.AlarmFire)); }
		public static boolean is_Damaged(PART_STATE _state) { return ((_state == PART_STATE.Damaged) || (_state == PART_STATE.DamagedFire) || (_state == PART_STATE.Alarm) || (_state == PART_STATE.AlarmFire)); }
		public static boolean is_Fire(PART_STATE _state) { return ((_state == PART_STATE.Fire) || (_state == PART_STATE.DamagedFire) || (_state == PART_STATE.ArmedFire) || (_state == PART_STATE.AlarmFire)); }
		public static boolean is_Alarm(PART_STATE _state) { return ((_state == PART_STATE.Alarm) || (_state == PART_STATE.AlarmFire)); }
	}
	
	public final static IReleState ReleStateDefault = new ReleStateDef();
	
	/**
	 * Интерфейс описывающий состояние реле выхода
	 */
	public interface IReleState {
		public int get_Number();
		public boolean is_On();
	}

	/**
	 * Состояние реле выхода для несуществующих объектов. 
	 */
	protected static class ReleStateDef implements IReleState {
		@Override public int get_Number() { return 0; }
		@Override public boolean is_On() { return false; }
	}

	/**
	 * Описание состояния реле выхода
	 */
	protected static class ReleState implements IReleState {
		private final int m_Number;
		private RELE_STATE m_State;

		public ReleState() {
			m_Number = 0;
			m_State = RELE_STATE.None;
		}

		public ReleState(int _number) {
			m_Number = _number;
			m_State = RELE_STATE.None;
		}

		public ReleState(int _number, RELE_STATE _state) {
			m_Number = _number;
			m_State = _state;
		}

		@Override public int get_Number() { return m_Number; }
		@Override public boolean is_On() { return is_On(m_State); }

		/**
		 * Returns true only when the state actually changes.
		 */
		public boolean set_State(RELE_STATE _state)
		{
			boolean res;
			if(m_State != _state) {
				m_State = _state;
				res = true;
			} else res = false;
			return res;
		}

		public static boolean is_On(RELE_STATE _state) { return (_state == RELE_STATE.On); }
	}

	/**
	 * Группа разделов объекта
	 */
	protected static class AK_PartsGroup implements IAkPartsGroup {
		private AK_Object m_Owner = null;
		private String m_Name = "";
		private long m_PartsMask = 0L;

		public AK_PartsGroup(AK_Object _owner, String _name) {
			m_Owner = _owner;
			// A null name becomes a default. The loop appends "+" until set_Name accepts, which
			// fails only for an empty or unchanged name, so an empty string ends up as "+". Each
			// accepted name also asks the owner to save.
			if(_name == null) _name = "Group ";
			while(! set_Name(_name)) _name += "+";
			// A new group covers part 1 only (bit 0).
			m_PartsMask = 1;
		}

		@Override public String get_Name() { return m_Name; }
		@Override public boolean set_Name(String _name) 
		{
			Log.d("AK_Object","AK_PartsGroup.set_Name");
			boolean res;
			if((_name != null) && (_name.length() > 0) && (! _name.equals(m_Name))) {
				m_Name = _name;
				m_Owner.OnMustSave();
				res = true;
			} else res = false;
			return res;
		}

		public long get_PartsMask() 
		{ 
			// Reading trims the stored mask to parts that still exist and keeps the trimmed value.
			// For example, 0b101 with part 3 removed becomes 0b001.
			m_PartsMask = m_Owner.get_PartsMask(m_PartsMask); 
			return m_PartsMask;
		}

		public long get_PartsIndexMask() 
		{
			// Converts the stored part-number mask into a mask of positions in the owner's parts
			// list.
			return m_Owner.get_PartsIndexMask(m_PartsMask); 
		}

		public boolean set_PartsMask(long _mask) 
		{
			boolean res;
			Log.d("AK_Object","AK_PartsGroup.set_PartsMask");
			// Zero is rejected, and equality is checked against the argument before trimming. What
			// gets stored is the argument limited to existing parts.
			if((_mask != 0L) && (_mask != m_PartsMask)) {
				m_PartsMask = m_Owner.get_PartsMask(_mask);
				m_Owner.OnMustSave();
				res = true;
			} else res = false;
			return res;
		}

		public boolean set_PartsIndexMask(long _mask) 
		{
			// Position bits are turned into part-number bits first. With parts [1, 2, 5], position
			// mask 0b100 becomes 0b10000.
			_mask = m_Owner.get_PartsMaskFromIndexes(_mask);
			return set_PartsMask(_mask);
		}

		public IPartState get_FullPartsState() 
		{
			// Uses the stored mask without trimming, and without the tamper alarm that the owner's
			// get_FullPartsState adds.
			return m_Owner.get_SummaryPartsState(m_PartsMask);
		}

		@Override public boolean Arm() 
		{
			boolean res;
			// Refused while a command is in flight. The group's parts mask goes into the command.
			if(m_Owner.is_Ready()) {
				AK_Message msg = new AK_Message();
				msg.set_Type(TYPE.CMD_Postanovka_Razdelov);
				msg.set_Field_PartsGroup(m_PartsMask);
				res = m_Owner.SendMessage(msg);
			} else res = false;
			return res;
		}

		@Override public boolean DisArm() 
		{
			boolean res;
			if(m_Owner.is_Ready()) {
				AK_Message msg = new AK_Message();
				msg.set_Type(TYPE.CMD_Snjatie_Razdelov);
				msg.set_Field_PartsGroup(m_PartsMask);
				res = m_Owner.SendMessage(msg);
			} else res = false;
			return res;
		}
	}

	/**
	 * Интерфейс описывающий группы разделов объекта
	 */
	public interface IAkPartsGroup {
		public String get_Name();
		public boolean set_Name(String name);
		public long get_PartsMask();
		public long get_PartsIndexMask();
		public boolean set_PartsIndexMask(long mask);
		public IPartState get_FullPartsState();
		public boolean Arm();
		public boolean DisArm();
	}

	/**
	 * Управление реле выхода
	 */
	protected static class AK_ReleControl implements IAkReleControl {
		private AK_Object m_Owner = null;
		private String m_Name = "";
		private int m_ReleNumber = 0;

		public AK_ReleControl(AK_Object _owner, String _name) {
			m_Owner = _owner;
			if(_name == null) _name = "Rele ";
			while(!set_Name(_name)) _name += "+";
			// The new control takes the number after the last relay, because add_Rele keeps the
			// list sorted ascending. Relays [1, 4] give 5, and an empty list gives 1. The relay
			// entry is created here as a side effect.
			int index = m_Owner.get_RelesCount()-1;
			if(index >= 0) m_ReleNumber = m_Owner.get_ReleState(index).get_Number()+1;
			else m_ReleNumber = 1;
			m_Owner.add_Rele(m_ReleNumber);
		}

		@Override public String get_Name() { return m_Name; }
		@Override public boolean set_Name(String _name) 
		{
			Log.d("AK_Object","AK_ReleControl.set_Name");
			boolean res;
			if((_name != null) && (_name.length() > 0) && (! _name.equals(m_Name))) {
				m_Name = _name;
				m_Owner.OnMustSave();
				res = true;
			} else res = false;
			return res;
		}

		@Override public int get_ReleNumber() { return m_ReleNumber; }
		@Override public boolean set_ReleNumber(int _number) 
		{
			Log.d("AK_Object","AK_ReleControl.set_ReleNumber");
			boolean res;
			// The number must be positive and different from the current one. A free number moves
			// the relay entry, or adds one when another control still uses the old relay. A number
			// already in the list makes this control share that relay, leaves its old entry in
			// place and saves.
			if((_number > 0) && (_number != m_ReleNumber)) {
				if(m_Owner.find_Rele(_number) == null) {
					boolean shared = false;
					for(AK_ReleControl rc : m_Owner.m_ReleControl)
						if((rc != this) && (rc.m_ReleNumber == m_ReleNumber)) shared = true;
					if(! shared) m_Owner.rem_Rele(m_ReleNumber);
					m_ReleNumber = _number;
					m_Owner.add_Rele(m_ReleNumber);
				} else {
					m_ReleNumber = _number;
					m_Owner.OnMustSave();
				}
				res = true;
			} else res = false;
			return res;
		}

		@Override public IReleState get_ReleState() 
		{
			// Returns null, not ReleStateDefault, when the relay is not in the list.
			return m_Owner.find_Rele(m_ReleNumber); 
		}

		@Override public boolean On() 
		{
			boolean res;
			// The relay state is not changed here. HandleReceiveMessage_Oshibka sets it once the
			// device answers OK to this command.
			if(m_Owner.is_Ready()) {
				AK_Message msg = new AK_Message();
				msg.set_Type(TYPE.CMD_Rele_Zamknut);
				msg.set_Field_Rele(m_ReleNumber);
				res = m_Owner.SendMessage(msg);
			} else res = false;
			return res;
		}

		@Override public boolean Off() 
		{
			boolean res;
			if(m_Owner.is_Ready()) {
				AK_Message msg = new AK_Message();
				msg.set_Type(TYPE.CMD_Rele_Razomknut);
				msg.set_Field_Rele(m_ReleNumber);
				res = m_Owner.SendMessage(msg);
			} else res = false;
			return res;
		}
	}

	/**
	 * Интерфейс описывающий переключение состояний реле выхода
	 */
	public interface IAkReleControl {
		public String get_Name();
		public boolean set_Name(String name);
		public int get_ReleNumber();
		public boolean set_ReleNumber(int number);
		public IReleState get_ReleState();
		public boolean On();
		public boolean Off();
	}

	/**
	 * Интерфейс описывающий телефон из списка рассылки
	 */
	public interface IPhoneRecord {
		public String get_PhoneNumber();
		public boolean set_PhoneNumber(String phone);
		public int get_SendSIM();
		public boolean set_SendSIM(int send_SIM);
		public String get_Balance();
		public void set_Balance(String balance);
	}

	/**
	 * Данные телефона из списка рассылки
	 */
	protected static class PhoneRecord implements IPhoneRecord {
		private AK_Object m_Owner = null;
		private String m_phone = null;
		private int m_send_SIM = 0;
		private String m_balance = null;

		public PhoneRecord(AK_Object _owner, String _phone, int _send_SIM) {
			m_Owner = _owner;
			m_phone = _phone;
			m_send_SIM = _send_SIM;
			m_balance = null;
		}

		@Override public String get_PhoneNumber() { return m_phone; }
		@Override public boolean set_PhoneNumber(String _phone) 
		{
			Log.d("AK_Object","PhoneRecord.set_PhoneNumber");
			boolean res;
			if(_phone != null && (! _phone.equals(m_phone))) {
				m_phone = _phone;
				// Phone indexes may no longer point at the phone that last answered, so the work
				// phone is cleared.
				m_Owner.m_WorkPhone = -1;
				m_Owner.OnMustSave();
				res = true;
			} else res = false;
			return res;
		}

		@Override public int get_SendSIM() { return m_send_SIM; }
		@Override public boolean set_SendSIM(int _send_SIM) 
		{
			Log.d("AK_Object","PhoneRecord.set_SendSIM");
			boolean res;
			if(m_send_SIM != _send_SIM) {
				m_send_SIM = _send_SIM;
				m_Owner.OnMustSave();
				res = true;
			} else res = false;
			return res;
		}

		@Override public String get_Balance() { return m_balance; }
		@Override public void set_Balance(String _balance) 
		{
			Log.d("AK_Object","PhoneRecord.set_Balance");
			// Saves on every call, even when the balance is unchanged.
			m_balance = _balance;
			m_Owner.OnMustSave();
		}
	}

	/**
	 * Запись журнала сообщений
	 */
	public static class LogRecord {
		public String m_Description;
		public String m_Details;
		public String m_TimeStamp;
		public LOG_RECORD_TYPE m_Type;
		public CHANNEL m_Channel;
		/**
		 * -1 when the record is not tied to a phone index, as on the network channel.
		 */
		public int m_SubChannel;

		public LogRecord() {
			m_Description = "";
			m_Details = "";
			m_TimeStamp = "";
			m_Type = LOG_RECORD_TYPE.Unknown;
			m_Channel = CHANNEL.None;
			m_SubChannel = -1;
		}

		public LogRecord(String descript, String details, String timeStamp, LOG_RECORD_TYPE type, CHANNEL channel, int subChannel) {
			m_Description = descript;
			m_Details = details;
			m_TimeStamp = timeStamp;
			m_Type = type;
			m_Channel = channel;
			m_SubChannel = subChannel;
		}
	}

	/**
	 * Типы записей журнала сообщений.
	 */
	public enum LOG_RECORD_TYPE { 
		/**
		 * The ordinal of each type is its bit in the logging mask; for example, Guard is bit 7
		 * (0x80). Records are stored by name. Reordering therefore changes filtering, and renaming
		 * turns saved records of that type into Unknown.
		 */
		Unknown, FaultAKNumber, Command, Result,
		Common,
		Error, Faults, Guard, Alarm, Fire, Service, Tehnologic }

	private short m_AK_Number = 0;
	private String m_Name = "";
	/**
	 * Copied into every outgoing message by SendMessage.
	 */
	private int m_Format = 2;
	/**
	 * Always six characters once it has passed through correctPassword.
	 */
	private String m_Password = "123456";
	/**
	 * Answer wait per attempt in milliseconds: 10000 gives 10 seconds for each channel, phone or
	 * user question.
	 */
	private int m_AnswerTimeout = 10000;
	private boolean m_NetEnable = false;
	private ArrayList<PhoneRecord> m_Phones = new ArrayList<PhoneRecord>();
	private ArrayList<AK_PartsGroup> m_PartsGroups = new ArrayList<AK_PartsGroup>();
	private ArrayList<AK_ReleControl> m_ReleControl = new ArrayList<AK_ReleControl>();
	private ArrayList<PartState> m_Parts = new ArrayList<PartState>();
	private ArrayList<ReleState> m_Reles = new ArrayList<ReleState>();
	/**
	 * One bit per tamper index; see set_TamperState.
	 */
	private int m_TampersMask = 0;
	private int m_Fault = 0;
	private POWER_STATE m_Net220V = POWER_STATE.None;
	private POWER_STATE m_Accumulator = POWER_STATE.None;
	private POWER_STATE m_ExtPower = POWER_STATE.None;
	/**
	 * Index into m_Phones of the phone that last answered with this object's number, or -1.
	 */
	private int m_WorkPhone = -1;
	private boolean m_NetConnected = false;
	private int m_balance_variant = -1;
	private boolean m_new_massage_signal = false;
	private boolean m_power_down_signal = false;
	private boolean m_disarm_signal = false;
	private boolean m_alarm_signal = false;
	private boolean m_fire_signal = false;
	private boolean m_disconnect_signal = false;
	private boolean m_call_medical_signal = false;
	private boolean m_call_police_signal = false;
	private boolean m_call_fireman_signal = false;
	private boolean m_temperature_event_signal = false;

	private ArrayList<LogRecord> m_MessageLog = new ArrayList<LogRecord>();	

	/**
	 * True while a sent command or a question to the user awaits its result. is_Ready is its
	 * negation, and every command method refuses to queue while it is set.
	 */
	private boolean m_flagBusy = false;
	/**
	 * Holds at most two pending commands. offer fails when both slots are taken, and SendMessage
	 * then returns false.
	 */
	private ArrayBlockingQueue<AK_Message> m_CommandQueue = new ArrayBlockingQueue<AK_Message>(2,false);
	/**
	 * The command currently being sent or awaited, or null when idle. Results are applied only
	 * when their command type matches it.
	 */
	private AK_Message m_cur_message = null;
	/**
	 * Phone index where the current SMS rotation began, so the retry loop stops before coming back
	 * to it.
	 */
	private int m_start_phone = 0;

	/**
	 * Создает новый объект прибора
	 * @param _ModelCallback данный указатель используется для связи с моделью
	 */
	public AK_Object(ModelCallback _ModelCallback, String _name) {
		m_ModelCallback = _ModelCallback;
		// Without a callback the number stays 0.
		if(m_ModelCallback != null) m_AK_Number = m_ModelCallback.getNewObjectsNumber();
		if(_name == null) _name = "Object "+String.valueOf(get_AK_Number());
		while(!set_Name(_name)) _name += "+";
		// A new object starts with parts 1 to 16, all undefined.
		for(int i = 1; i <= 16; i++) m_Parts.add(new PartState(i));
	}

	/**
	 * Создает и заполняет данными object объект
	 * @param _ModelCallback данный указатель используется для связи с моделью
	 * @param _saving указатель на данные прибора
	 */
	public AK_Object(ModelCallback _ModelCallback, Saving _saving) {
		m_ModelCallback = _ModelCallback;
		// The number taken here is replaced by the saved one inside set_Saving.
		if(m_ModelCallback != null) m_AK_Number = m_ModelCallback.getNewObjectsNumber();
		set_Saving(_saving);
	}

	/**
	 * Возвращает имя объекта
	 * @return строка с именем объекта
	 */
	public String get_Name() { return m_Name; }

	/** 
	 * Устанавливает новое имя объекта.
	 * @param _name 
	 */
	public boolean set_Name(String _name) 
	{
		Log.d("AK_Object","set_Name");
		boolean res;
		if((_name != null) && (_name.length() > 0) && (! _name.equals(m_Name))) {
			m_Name = _name;
			OnMustSave();
			res = true;
		} else res = false;
		return res;
	}

	/**
	 * Возвращает номер объекта
	 * @return число с номером объекта, 0..65535: the short holds it unsigned
	 */
	public Integer get_AK_Number() { return m_AK_Number & 0xFFFF; }

	/** 
	 * Устанавливает новый номер объекта.
	 * @param _ak_number 
	 */
	public boolean set_AK_Number(short _ak_number) 
	{
		Log.d("AK_Object","set_AK_Number");
		boolean res;
		if(m_AK_Number != _ak_number) {
			m_AK_Number = _ak_number;
			OnMustSave();
			res = true;
		} else res = false;
		return res;
	}

	/**
	 * Возвращает текущий формат сообщений АК
	 * @return число с форматом 
	 */
	public int get_Format() { return m_Format; }

	/** 
	 * Устанавливает формат сообщений АК
	 * @param format 
	 */
	public boolean set_Format(int format) 
	{
		Log.d("AK_Object","set_Format");
		boolean res;
		if(m_Format != format) {
			m_Format = format;
			OnMustSave();
			res = true;
		} else res = false;
		return res;
	}

	/**
	 * Возвращает строку с паролем АК
	 * @return пароль АК 
	 */
	public String get_Password() { return m_Password; }

	/**
	 * Устанавливает пароль АК
	 * @param _pass пароль АК 
	 */
	public boolean set_Password(String _pass) 
	{
		Log.d("AK_Object","set_Password");
		boolean res;
		// Normalised before comparing, so "42" and "000042" count as the same password.
		String new_pass = correctPassword(_pass);
		if(! new_pass.equals(m_Password)) {
			m_Password = new_pass;
			OnMustSave();
			// While network exchange is on, the model is notified again, because SendNetSMS hands
			// it the password.
			if(m_NetEnable) m_ModelCallback.OnChangeNetEnable(this);
			res = true;
		} else res = false;
		return res;
	}

	/**
	 * Приводит пароль к нужному формату.
	 * @param _pass пароль АК 
	 */
	private String correctPassword(String _pass) 
	{
		// Pads with zeros on the left or cuts to six characters: null gives "000000", "42" gives
		// "000042", "1234567" gives "123456".
		if(_pass == null) _pass = "000000";
		else if(_pass.length() < 6) _pass = "000000".substring(0, 6-_pass.length()) + _pass;
		else if(_pass.length() > 6) _pass = _pass.substring(0, 6);
		return _pass;
	}

	/**
	 * Возвращает количество записей журнала прибора
	 * @return число записей
	 */
	public int get_LogRecordCount() { return m_MessageLog.size(); }

	/**
	 * Возвращает запись по её индексу в журнале прибора
	 * @param index число номер записи
	 * @return LogRecord или null если такой записи нет
	 */
	public final LogRecord get_LogRecord(int index) 
	{ 
		LogRecord res;
		if((index >= 0) && (index < m_MessageLog.size())) res = m_MessageLog.get(index);
		else res = null;
		return res;
	}

	/**
	 * Удаляет все записи журнала
	 */
	public void rem_LogRecordsAll() 
	{ 
		Log.d("AK_Object","rem_LogRecordsAll");
		if(! m_MessageLog.isEmpty()) {
			m_MessageLog.clear();
			OnMustSave();
		}
	}

	/**
	 * Возвращает состояние питания 220в.
	 * @return состояние питания 220в.
	 */
	public POWER_STATE get_Net220v() { return m_Net220V; }

	/**
	 * Возвращает состояние аккумулятора.
	 * @return состояние аккумулятора.
	 */
	public POWER_STATE get_Accum() { return m_Accumulator; }

	/**
	 * Возвращает состояние дополнительного внешнего питания.
	 * @return состояние дополнительного внешнего питания.
	 */
	public POWER_STATE get_ExtPower() { return m_ExtPower; }

	/**
	 * Возвращает состояние питания АК.
	 * @return итоговое состояние питания. Если состояние неизвестно - POWER_STATE.None.
	 */
	public POWER_STATE get_GoodPower() 
	{
		POWER_STATE good_pwr = POWER_STATE.None;
		// Good power needs both 220 V and accumulator On; external power is ignored. If either one
		// is known but they are not both On, the result is Off. For example, 220 V On with the
		// accumulator unknown gives Off. Only both unknown gives None.
		if((m_Net220V == POWER_STATE.On) && (m_Accumulator == POWER_STATE.On)) good_pwr = POWER_STATE.On;
		else if((m_Net220V != POWER_STATE.None) || (m_Accumulator != POWER_STATE.None)) good_pwr = POWER_STATE.Off;
		return good_pwr;
	}

	/**
	 * Возвращает есть ли сработавшие тамперы.
	 * @return true, если есть сработавшие тамперы.
	 */
	public boolean is_AnyTampersAlarmed() 
	{
		return (m_TampersMask != 0);
	}

	/**
	 * Снимает сработавшие тамперы (принудительно).
	 * @return true, если были сработавшие тамперы.
	 */
	public boolean clr_AllTampersAlarmed() 
	{
		Log.d("AK_Object","clr_AllTampersAlarmed");
		boolean res = is_AnyTampersAlarmed();
		// Saves only when some tamper was set.
		m_TampersMask = 0;
		if(res) OnMustSave();
		return res;
	}

	/**
	 * Возвращает разрешен ли Интернет-обмен SMS
	 * @return true, если разрешен 
	 */
	public boolean is_NetEnable() { return m_NetEnable; }

	/**
	 * Устанавливает разрешен ли Интернет-обмен SMS
	 * @param enable true, если разрешен 
	 */
	public boolean set_NetEnable(boolean enable) 
	{
		Log.d("AK_Object","set_NetEnable");
		if(m_Password.isEmpty()) enable = false;
		boolean res;
		// Any change is saved and reported to the model.
		if(m_NetEnable != enable) {
			m_NetEnable = enable;
			OnMustSave();
			m_ModelCallback.OnChangeNetEnable(this);
			res = true;
		} else res = false;
		return res;
	}

	/**
	 * Возвращает количество телефонов в списке для SMS-рассылки
	 * @return количество телефонов
	 */
	public int get_PhoneCount() { return m_Phones.size(); }

	/**
	 * Возвращает телефон по его индексу в списке для SMS-рассылки
	 * @param index число индекс телефона
	 * @return IPhoneRecord или null если такого телефона нет
	 */
	public IPhoneRecord get_Phone(int index) 
	{ 
		return (index >= 0) && (index < m_Phones.size()) ? m_Phones.get(index) : null;
	}

	/**
	 * Добавляет новый телефон в список для SMS-рассылки
	 * @param _phone строка с телефоном (или null)
	 * @param _send_SIM на какой SIM отправлять
	 * @return true, если добавление прошло успешно
	 */
	public boolean add_Phone(String _phone, int _send_SIM) 
	{ 
		Log.d("AK_Object","add_Phone");
		boolean res;
		if(_phone != null) {
			res = false;
			for(PhoneRecord item : m_Phones) {
				// A number already in the list counts as success, without adding a second entry.
				if(_phone.equals(item.m_phone)) return true;
			}
			// The list holds at most two phones; a third is refused.
			if((m_Phones.size() < 2) && m_Phones.add(new PhoneRecord(this,_phone,_send_SIM))) {
				res = true;
				OnMustSave();
			}
		} else res = false;
		return res;
	}

	/**
	 * Удаляет телефон из списка для SMS-рассылки
	 * @param index число индекс телефона
	 * @return true, если удаление прошло успешно
	 */
	public boolean rem_Phone(int index) 
	{
		Log.d("AK_Object","rem_Phone");
		boolean res;
		if((index >= 0) && (index < m_Phones.size())) {
			m_Phones.remove(index);
			// Later phones shift down one index. CorrectWorkPhone clears the work phone only when
			// it now falls past the end.
			CorrectWorkPhone();
			OnMustSave();
			res = true;
		} else res = false;
		return res;
	}

	/**
	 * Возвращает количество разделов в списке разделов АК.
	 * @return количество разделов
	 */
	public int get_PartsCount() { return m_Parts.size(); }

	/**
	 * Возвращает состояние раздела по его индексу в списке разделов АК.
	 * @param index число индекс раздела
	 * @return IPartState или null если такого раздела нет
	 */
	public IPartState get_PartState(int index) 
	{
		return (index >= 0) && (index < m_Parts.size()) ? m_Parts.get(index) : null;
	}

	/**
	 * Возвращает полное состояние разделов АК.
	 * @return состояние разделов
	 */
	public IPartState get_FullPartsState() 
	{
		// A fresh PartState is built on every call, so changing it does not touch the parts. Any
		// tamper bit turns the summary into an alarm, which also defines it and sets the armed
		// flag.
		PartState full_ps = get_SummaryPartsState();
		if(is_AnyTampersAlarmed()) full_ps.set_Alarm(true);
		return full_ps;
	}

	/**
	 * Возвращает полное состояние разделов АК c прибавлением аргумента.
	 * @param summ_ps состояние разделов, прибавляемое к разделам объекта.
	 * @return состояние разделов
	 */
	public IPartState get_SummaryFullPartsState(IPartState summ_ps) 
	{
		// The cast holds because get_FullPartsState always returns a PartState. A null argument
		// adds nothing.
		PartState self_ps = (PartState)get_FullPartsState();
		if(summ_ps != null) self_ps.add_State(summ_ps.get_State());
		return self_ps;
	}

	/**
	 * Возвращает номера разделов в списке разделов АК.
	 * @return битовый массив. бит0-раздел1, бит1-раздел2 ... бит63-раздел64
	 */
	public long get_PartsMask() 
	{
		long parts_mask = 0;
		for(PartState state : m_Parts) {
			// Part numbers must stay in 1..64. Java uses only the low six bits of a long shift
			// distance, so part 65 would land on bit 0. Parts 1, 2 and 16 give 0x8003.
			parts_mask |= (1L << (state.get_Number()-1));
		}
		return parts_mask;
	}

	/**
	 * Возвращает номера разделов в списке разделов АК по значению index.
	 * @return битовый массив. бит0-раздел1, бит1-раздел2 ... бит63-раздел64
	 */
	public long get_PartsMaskFromIndexes(long index_mask) 
	{
		long parts_mask = 0;
		for(int i = 0; i < m_Parts.size(); i++) {
			// Bits beyond the list length are ignored.
			if((index_mask & (1L << i)) != 0) {
				PartState tps = m_Parts.get(i);
				parts_mask |= (1L << (tps.get_Number()-1));
			}
		}
		return parts_mask;
	}

	/**
	 * Снимает сработавшие состояния (тревоги) разделов (принудительно).
	 * @return true, если состояние какого-либо раздела изменилось.
	 */
	public boolean clr_AllPartsAlarms() 
	{
		Log.d("AK_Object","clr_AllPartsAlarms");
		boolean res = false;
		for(PartState tps : m_Parts) {
			// Undefined parts are skipped because the setter would define them. Clearing an alarm
			// also clears the armed flag: Alarm becomes Defined.
			if(tps.is_Defined() && tps.set_Alarm(false)) res = true;
		}
		if(res) OnMustSave();
		return res;
	}

	/**
	 * Снимает сработавшие состояния (пожары) разделов (принудительно).
	 * @return true, если состояние какого-либо раздела изменилось.
	 */
	public boolean clr_AllPartsFires() 
	{
		Log.d("AK_Object","clr_AllPartsFires");
		boolean res = false;
		for(PartState tps : m_Parts) {
			// Undefined parts are skipped because the setter would define them.
			if(tps.is_Defined() && tps.set_Fire(false)) res = true;
		}
		if(res) OnMustSave();
		return res;
	}

	/**
	 * Возвращает количество групп разделов в списке разделов АК.
	 * @return количество групп разделов
	 */
	public int get_PartsGroupCount() { return m_PartsGroups.size(); }

	/**
	 * Возвращает группу разделов по его индексу в списке разделов АК.
	 * @param index число индекс группы разделов
	 * @return IAkPartsGroup или null если такой группы разделов нет
	 */
	public IAkPartsGroup get_PartsGroup(int index) 
	{ 
		return (index >= 0) && (index < m_PartsGroups.size()) ? m_PartsGroups.get(index) : null;
	}

	/**
	 * Добавляет новую группу разделов в список разделов АК.
	 * @param name строка с именем группы или null
	 * @return IAkPartsGroup или null если такую группу добавить нельзя
	 */
	public IAkPartsGroup add_PartsGroup(String name) 
	{ 
		Log.d("AK_Object","add_PartsGroup");
		// Constructing the group already saves through set_Name, and adding it saves again.
		IAkPartsGroup res = new AK_PartsGroup(this, name);
		if(m_PartsGroups.add((AK_PartsGroup) res)) OnMustSave();
		else res = null;
		return res;
	}

	/**
	 * Удаляет группу разделов из списка разделов АК.
	 * @param index число индекс группы разделов
	 * @return true, если удаление прошло успешно
	 */
	public boolean rem_PartsGroup(int index) 
	{
		Log.d("AK_Object","rem_PartsGroup");
		boolean res;
		if((index >= 0) && (index < m_PartsGroups.size())) {
			m_PartsGroups.remove(index);
			OnMustSave();
			res = true;
		} else res = false;
		return res;
	}

	/**
	 * Возвращает количество реле в списке реле выходов АК
	 * @return количество реле выходов
	 */
	public int get_RelesCount() { return m_Reles.size(); }

	/**
	 * Возвращает информацию о состоянии реле по его индексу в списке реле выходов АК
	 * @param index число индекс строки
	 * @return IReleState или null если такого реле нет
	 */
	public IReleState get_ReleState(int index) 
	{ 
		return (index >= 0) && (index < m_Reles.size()) ? m_Reles.get(index) : null;
	}

	/**
	 * Возвращает количество управляющих реле выходов в списке АК
	 * @return количество управляющих реле выходов
	 */
	public int get_ReleControlCount() { return m_ReleControl.size(); }

	/**
	 * Возвращает строку по его индексу в списке управляющих реле выходов АК
	 * @param index число индекс строки
	 * @return IAkReleControl или null если такой строки нет
	 */
	public IAkReleControl get_ReleControl(int index) 
	{ 
		return (index >= 0) && (index < m_ReleControl.size()) ? m_ReleControl.get(index) : null;
	}

	/**
	 * Добавляет новую строку в список управляющих реле выходов АК.
	 * @param name строка с именем выхода или null
	 * @return IAkReleControl или null если такую строку добавить нельзя
	 */
	public IAkReleControl add_ReleControl(String name) 
	{ 
		Log.d("AK_Object","add_ReleControl");
		// Constructing the control adds a relay entry and saves through set_Name and add_Rele;
		// adding it saves again.
		IAkReleControl res = new AK_ReleControl(this, name);
		if(m_ReleControl.add((AK_ReleControl) res)) OnMustSave();
		else res = null;
		return res;
	}

	/**
	 * Удаляет строку из списка управляющих реле выходов АК.
	 * @param index число индекс строки
	 * @return true, если удаление прошло успешно
	 */
	public boolean rem_ReleControl(int index) 
	{
		Log.d("AK_Object","rem_ReleControl");
		boolean res;
		if((index >= 0) && (index < m_ReleControl.size())) {
			m_ReleControl.remove(index);
			OnMustSave();
			res = true;
		} else res = false;
		return res;
	}

	/**
	 * Возвращает доступность АК на Интернет-сервере.
	 * @return true, если АК доступен на Интернет-сервере.
	 */
	public boolean is_NetConnected() 
	{
		return m_NetConnected;
	}

	/**
	 * Возвращает рабочий телефон с которым был последний успешный обмен. 
	 * Используется для выхода на связь
	 * @return  номер телефона в списке рассылки или -1, если такого телефона нет.
	 */
	public int get_WorkPhone() 
	{
		return m_WorkPhone;
	}

	/**
	 * Возвращает готов ли к обмену прибор
	 * @return true, если готов
	 */
	public boolean is_Ready() { return !m_flagBusy; }

	/**
	 * Возвращает новые сообщения от АК
	 * @return true, если есть желание оповестить пользователя о новых сообщениях
	 */
	public boolean is_New_Massage_Signal() 
	{
		return m_new_massage_signal;
	}

	/**
	 * Снимает сигнал "Новые сообщения от АК"
	 */
	public void clr_New_Massage_Signal() 
	{ 
		Log.d("AK_Object","clr_New_Massage_Signal");
		if(m_new_massage_signal) {
			m_new_massage_signal = false;
			OnMustSave();
			OnUpdateSignals();
		}
	}

	/**
	 * Возвращает есть ли у АК проблема с питанием
	 * @return true, если есть проблема с питанием
	 */
	public boolean is_Power_Down_Signal() 
	{
		return m_power_down_signal;
	}

	/**
	 * Снимает сигнал "Проблема с питанием"
	 */
	public void clr_Power_Down_Signal() 
	{ 
		Log.d("AK_Object","clr_Power_Down_Signal");
		if(m_power_down_signal) {
			m_power_down_signal = false;
			OnMustSave();
			OnUpdateSignals();
		}
	}

	/**
	 * Возвращает есть ли сигнал Снятие
	 * @return true, если сигнал имеется
	 */
	public boolean is_Disarm_Signal() 
	{
		return m_disarm_signal;
	}

	/**
	 * Снимает сигнал Снятие
	 */
	public void clr_Disarm_Signal() 
	{ 
		Log.d("AK_Object","clr_Disarm_Signal");
		if(m_disarm_signal) {
			m_disarm_signal = false;
			OnMustSave();
			OnUpdateSignals();
		}
	}

	/**
	 * Возвращает есть ли сигнал Тревога
	 * @return true, если сигнал имеется
	 */
	public boolean is_Alarm_Signal() 
	{
		return m_alarm_signal;
	}

	/**
	 * Снимает сигнал Тревога
	 */
	public void clr_Alarm_Signal() 
	{ 
		Log.d("AK_Object","clr_Alarm_Signal");
		if(m_alarm_signal) {
			m_alarm_signal = false;
			OnMustSave();
			OnUpdateSignals();
		}
	}

	public boolean is_Fire_Signal() 
	{
		return m_fire_signal;
	}
	
	public void clr_Fire_Signal() 
	{ 
		Log.d("AK_Object","clr_Fire_Signal");
		if(m_fire_signal) {
			m_fire_signal = false;
			OnMustSave();
			OnUpdateSignals();
		}
	}

	/**
	 * Возвращает вариант баланса.
	 */
	public int get_Balance_Variant() { return m_balance_variant; }
	public int set_Balance_Variant(int balance_var) { m_balance_variant = balance_var; return m_balance_variant; }

	/**
	 * Послать запрос на получение состояния АК
	 * @return false, если отказ от приема сообщения
	 */
	public boolean SystemStatus() 
	{ 
		boolean res;
		if(is_Ready()) {
			AK_Message msg = new AK_Message();
			msg.set_Type(TYPE.CMD_Kontrol_Sistemy);
			res = SendMessage(msg);
		} else res = false;
		return res;
	}

	/**
	 * Послать запрос на получение состояния разделов АК
	 * @return false, если отказ от приема сообщения
	 */
	public boolean GuardStatus() 
	{ 
		boolean res;
		if(is_Ready()) {
			AK_Message msg = new AK_Message();
			msg.set_Type(TYPE.CMD_Kontrol_Oknrany);
			res = SendMessage(msg);
		} else res = false;
		return res;
	}

	/**
	 * Послать запрос на получение состояния температур АК
	 * @return false, если отказ от приема сообщения
	 */
	public boolean TemperaturesStatus() 
	{ 
		boolean res;
		if(is_Ready()) {
			AK_Message msg = new AK_Message();
			msg.set_Type(TYPE.CMD_Zapros_Temperatury);
			res = SendMessage(msg);
		} else res = false;
		return res;
	}

	/**
	 * Послать запрос на обновление состояния АК (запросы "Системы" и разделов)
	 * @return false, если отказ от приема сообщения
	 */
	public boolean RefreshStatus() 
	{ 
		boolean res = false;
		// Queues two requests after a single readiness check. With an empty queue both fit in its
		// two slots. Returns true if at least one was queued.
		if(is_Ready()) {
			Log.d("AK_Object","RefreshStatus");
			AK_Message msg1 = new AK_Message();
			msg1.set_Type(TYPE.CMD_Kontrol_Sistemy);
			if(SendMessage(msg1)) res = true;
			AK_Message msg2 = new AK_Message();
			msg2.set_Type(TYPE.CMD_Kontrol_Oknrany);
			if(SendMessage(msg2)) res = true;
			Log.d("AK_Object","="+String.valueOf(res));
		} else res = false;
		return res;
	}

	/**
	 * Послать запрос на постановку АК на охрану
	 * @return false, если отказ от приема сообщения
	 */
	public boolean Arm() 
	{ 
		boolean res;
		if(is_Ready()) {
			AK_Message msg = new AK_Message();
			msg.set_Type(TYPE.CMD_Postanovka_Razdelov);
			res = SendMessage(msg);
		} else res = false;
		return res;
	}

	/**
	 * Послать запрос на снятие АК с охраны
	 * @return false, если отказ от приема сообщения
	 */
	public boolean DisArm() 
	{ 
		boolean res;
		if(is_Ready()) {
			AK_Message msg = new AK_Message();
			msg.set_Type(TYPE.CMD_Snjatie_Razdelov);
			res = SendMessage(msg);
		} else res = false;
		return res;
	}

	/**
	 * Послать запрос на узнавание баланса
	 * @return false, если отказ от приема сообщения
	 */
	public boolean GetBalance() 
	{
		boolean res;
		if(is_Ready()) {
			AK_Message msg = new AK_Message();
			msg.set_Type(TYPE.CMD_Zapros_Balansa);
			res = SendMessage(msg);
		} else res = false;
		return res;
	}

	/**
	 * Послать запрос на узнавание баланса на указанной SIM-карте
	 * @param target_sim_num на какой SIM отправлять
	 * @return false, если отказ от приема сообщения
	 */
	public boolean GetBalance(int target_sim_num) 
	{
		boolean res;
		if(is_Ready()) {
			AK_Message msg = new AK_Message();
			msg.set_Type(TYPE.CMD_Zapros_Balansa);
			// Cast to byte, so SIM numbers above 127 wrap to negative values.
			msg.set_Field_SIM_Number((byte)target_sim_num);
			res = SendMessage(msg);
		} else res = false;
		return res;
	}

	/**
	 * Решение пользователя об запросе SMS-канала
	 * @param msg_type запрашиваемая о посылке команда
	 * @param enable true, если разрешено посылать через SMS
	 * @param details подробности ошибки
	 * @return false, если отказ от приема решения
	 */
	public boolean AnswerUserForSendSMS(TYPE msg_type, boolean enable, String details) 
	{
		Log.d("AK_Object","AnswerUserForSendSMS "+msg_type+", "+enable);
		// Goes through SendResult like a channel result, so it takes effect only while msg_type
		// matches the current command. Always reports acceptance.
		RESULT result = enable ? RESULT.AllowUserForSendSMS : RESULT.DeclineUserForSendSMS;
		SendResult(result, msg_type, details);
		return true; 
	}
	
	/**
	 * Настройка режима записи сообщений в журнал прибора.
	 * @return битовая маска типов записей журнала
	 */
	private int getLoggingMask() {
		// Without a callback all twelve record types are logged: 0xFFF sets bits 0 to 11.
		return m_ModelCallback != null ? m_ModelCallback.getLoggingMask() : 0xFFF;
	}

	/**
	 * Функция оповещает модель о необходимости сохранения данных объекта. Вызывается при любой смене данных класса.
	 */
	private void OnMustSave() {
		Log.d("AK_Object","OnMustSave");
		if(m_ModelCallback != null) m_ModelCallback.OnMustSave(this);
	}

	public void OnNewExchangeEvent(LogRecord log_rec, boolean new_msg_signal) 
	{ 
		Log.d("AK_Object","OnNewExchangeEvent");
		// The stored flag is raised once and saved; clearing it is left to clr_New_Massage_Signal.
		// The model hears about every event either way.
		if(new_msg_signal && !m_new_massage_signal) {
			m_new_massage_signal = new_msg_signal;
			OnMustSave();
		}
		if(m_ModelCallback != null) m_ModelCallback.OnNewExchangeEvent(this, log_rec, new_msg_signal);
	}

	public void OnPowerDownSignal() 
	{
		Log.d("AK_Object","OnPowerDownSignal");
		m_power_down_signal = true;
		OnMustSave();
		if(m_ModelCallback != null) m_ModelCallback.OnPowerDownSignal(this);
	}

	public void OnGuardSignal(boolean is_armed)
	{
		Log.d("AK_Object","OnGuardSignal ("+String.valueOf(is_armed)+")");
		// Only a disarm is remembered as a signal; arming is just reported.
		if(! is_armed) {
			m_disarm_signal = true;
			OnMustSave();
		}
		if(m_ModelCallback != null) m_ModelCallback.OnGuardSignal(this, is_armed);
	}

	public void OnAlarmSignal() 
	{
		Log.d("AK_Object","OnAlarmSignal");
		m_alarm_signal = true;
		OnMustSave();
		if(m_ModelCallback != null) m_ModelCallback.OnAlarmSignal(this);
	}

	public void OnFireSignal() 
	{
		Log.d("AK_Object","OnFireSignal");
		m_fire_signal = true;
		OnMustSave();
		if(m_ModelCallback != null) m_ModelCallback.OnFireSignal(this);
	}

	public void OnChangeConnectSignal(boolean connected) 
	{
		Log.d("AK_Object","OnChangeConnectSignal "+String.valueOf(connected));
		// Not saved here; the flag goes out with the next save through get_Saving.
		m_disconnect_signal = !connected;
		if(m_ModelCallback != null) m_ModelCallback.OnChangeConnectSignal(this, connected);
	}

	public void OnCallMedicSignal() 
	{
		Log.d("AK_Object","OnCallMedicSignal");
		m_call_medical_signal = true;
		OnMustSave();
		if(m_ModelCallback != null) m_ModelCallback.OnCallMedicSignal(this);
	}

	public void OnCallPoliceSignal() 
	{
		Log.d("AK_Object","OnCallPoliceSignal");
		m_call_police_signal = true;
		OnMustSave();
		if(m_ModelCallback != null) m_ModelCallback.OnCallPoliceSignal(this);
	}

	public void OnCallFiremanSignal() 
	{
		Log.d("AK_Object","OnCallFiremanSignal");
		m_call_fireman_signal = true;
		OnMustSave();
		if(m_ModelCallback != null) m_ModelCallback.OnCallFiremanSignal(this);
	}

	public boolean BeginDelayedAction(ASYNCH_ACTION action, int arg1, int arg2, String arg3, long delayMillis) {
		// Without a callback nothing is scheduled and false is returned.
		return m_ModelCallback != null ? m_ModelCallback.BeginDelayedAction(this, action, arg1, arg2, arg3, delayMillis) : false;
	}

	public void EndDelayedAction(ASYNCH_ACTION action) {
		if(m_ModelCallback != null) m_ModelCallback.EndDelayedAction(this, action);
	}

	public String getTimeStamp() {
		return m_ModelCallback != null ? m_ModelCallback.getTimeStamp() : "";
	}

	public String getTextMessageType(TYPE type) {
		return m_ModelCallback != null ? m_ModelCallback.getTextMessageType(type) : "";
	}

	public String getTextMessageResult(RESULT result) {
		return m_ModelCallback != null ? m_ModelCallback.getTextMessageResult(result) : "";
	}

	public String getTextMessageField(FIELD field) {
		return m_ModelCallback != null ? m_ModelCallback.getTextMessageField(field) : "";
	}

	public String getTextMessageBlock(BLOCK_TYPE block) {
		return m_ModelCallback != null ? m_ModelCallback.getTextMessageBlock(block) : "";
	}

	public String getTextMessageArmState(boolean is_armed) {
		return m_ModelCallback != null ? m_ModelCallback.getTextMessageArmState(is_armed) : "";
	}

	public String getTextMessagePowerState(boolean is_good_power) {
		return m_ModelCallback != null ? m_ModelCallback.getTextMessagePowerState(is_good_power) : "";
	}

	public void OnUpdateSignals() 
	{
		if(m_ModelCallback != null) m_ModelCallback.OnUpdateSignals();
	}

	/**
	 * Функция создает запись журнала прибора.
	 * @param msg сообщение по которому создается запись
	 * @param add_info строка с дополнительной информацией
	 * @param type тип сообщения
	 * @param channel канал передачи
	 * @param subchannel подканал передачи
	 */
	protected LogRecord make_LogRecord(AK_Message.TYPE msg, String add_info, LOG_RECORD_TYPE type, CHANNEL channel, int subchannel)
	{
		return new LogRecord(getTextMessageType(msg), add_info, getTimeStamp(), type, channel, subchannel);
	}

	/**
	 * Функция добавляет запись в журнал прибора.
	 * @param log_rec запись журнала
	 */
	protected void add_LogRecord(LogRecord log_rec) 
	{
		int mask = getLoggingMask();
		// Kept only when the mask has the bit for the record type. Newest records go to the front,
		// and the journal keeps 60, dropping the oldest.
		if((mask & (1 << log_rec.m_Type.ordinal())) != 0) {
			m_MessageLog.add(0, log_rec);
			if(m_MessageLog.size() > 60) m_MessageLog.remove(m_MessageLog.size()-1);
		}
	}

	/**
	 * Функция добавляет сообщение в журнал.
	 * @param log_rec запись журнала
	 */
	protected void add_LogMessage(LogRecord log_rec) 
	{
		Log.d("AK_Object","add_LogMessage");
		add_LogRecord(log_rec);
		// Incoming messages raise the new-message signal; the command and result entries below do
		// not.
		OnNewExchangeEvent(log_rec, true);
	}

	/**
	 * Функция добавляет сообщение в журнал.
	 * @param msg сообщение по которому создается запись
	 * @param add_info строка с дополнительной информацией
	 * @param type тип сообщения
	 * @param channel канал передачи
	 * @param subchannel подканал передачи
	 */
	protected void add_LogMessage(AK_Message.TYPE msg, String add_info, LOG_RECORD_TYPE type, CHANNEL channel, int subchannel) 
	{
		LogRecord log_msg = make_LogRecord(msg, add_info, type, channel, subchannel);
		add_LogMessage(log_msg);
	}

	/**
	 * Функция добавляет отправленную команду в журнал.
	 * @param command сообщение по которому создается запись
	 * @param channel канал передачи
	 * @param subchannel подканал передачи
	 */
	protected void add_LogCommand(AK_Message.TYPE command, CHANNEL channel, int subchannel) 
	{
		Log.d("AK_Object","add_LogCommand");
		LogRecord log_cmd = make_LogRecord(command, null, LOG_RECORD_TYPE.Command, channel, subchannel);
		add_LogRecord(log_cmd);
		OnNewExchangeEvent(log_cmd, false);
	}

	/**
	 * Функция добавляет результат выполнения команды в журнал.
	 * @param result результат по которому создается запись
	 * @param details строка с дополнительной информацией
	 */
	protected void add_LogResult(RESULT result, String details) 
	{
		Log.d("AK_Object","add_LogResult");
		// Without details, the text for the result itself is used.
		if(details == null || details.isEmpty()) details = getTextMessageResult(result);
		LogRecord log_res = make_LogRecord(TYPE.MSG_Oshibka, details, LOG_RECORD_TYPE.Result, CHANNEL.None, -1);
		// Only failed sends and timeouts reach the journal, but every result is reported to the
		// model.
		if((result == RESULT.No_Sent) || (result == RESULT.No_Delivery) || (result == RESULT.Answer_Timeout)) add_LogRecord(log_res);
		OnNewExchangeEvent(log_res, false);
	}

	protected void CorrectWorkPhone()
	{
		// Clears the work phone when the list is empty or the index points past its end.
		if((m_Phones.size() <= 0) || (m_WorkPhone >= m_Phones.size())) m_WorkPhone = -1;
	}

	/**
	 * Устанавливает состояние указанного тампера.
	 * @param index номер тампера
	 * @param is_alarmed новое состояние тампера
	 * @return true, если тампер ещё не был отмечен как сработавший.
	 */
	protected boolean set_TamperState(int index, boolean is_alarmed) 
	{
		boolean res;
		Log.d("AK_Object","set_TamperState");
		// Java masks an int shift distance to five bits, so indexes 32 and above reuse low bits;
		// for example, 35 maps to bit 3.
		int mask = 1 << index;
		// The branch runs only while this tamper's bit is still clear, which is exactly when true
		// is returned.
		if(( (m_TampersMask^mask) & mask ) != 0) {
			if(is_alarmed) m_TampersMask |= mask;
			else m_TampersMask &= ~mask;
			OnMustSave();
			res = true;
		} else res = false;
		return res;
	}

	/**
	 * Возвращает раздел по указанному номеру
	 * @param part_number номер раздела
	 * @return PartState либо null, если такого раздела нет.
	 */
	protected PartState find_Part(int part_number) 
	{
		for(PartState state : m_Parts) {
			if(state.get_Number() == part_number) return state;
		}
		return null;
	}

	/**
	 * Функция добавляет новый раздел в список. Возвращает true, если новый раздел добавился.
	 * @param part_number номер раздела
	 * @return true, если новый раздел добавился.
	 */
	protected boolean add_Part(int part_number) 
	{
		boolean res;
		Log.d("AK_Object","add_Part");
		// Numbers start at 1. The list stays sorted ascending by number and never holds a number
		// twice.
		if(part_number > 0) {
			res = false;
			for(int i = 0; i < m_Parts.size(); i++) {
				PartState tps = m_Parts.get(i);
				if(tps.get_Number() == part_number) return false;
				if(tps.get_Number() > part_number) {
					m_Parts.add(i, new PartState(part_number, PART_STATE.None));
					res = true;
					OnMustSave();
					break;
				}
			}
			// No larger number was found, so the new part goes at the end.
			if(! res) {
				m_Parts.add(new PartState(part_number, PART_STATE.None));
				res = true;
				OnMustSave();
			}
		} else res = false;
		return res;
	}

	/**
	 * Устанавливает состояние раздела на охране/неохране
	 * @param part_number номер раздела
	 * @param state true - на охране, false - на неохране
	 * @return true, если операция успешна.
	 */
	protected boolean set_Part_Armed(int part_number, boolean state) 
	{
		Log.d("AK_Object","set_Part_Armed");
		boolean res;
		// Parts not in the list are not created here; the message handlers call add_Part first.
		PartState tps = find_Part(part_number);
		if((tps != null) && tps.set_Armed(state)) {
			OnMustSave();
			res = true;
		} else res = false;
		return res;
	}

	/**
	 * Устанавливает состояние раздела с пожаром
	 * @param part_number номер раздела
	 * @param state true - стоит пожар
	 * @return true, если операция успешна.
	 */
	protected boolean set_Part_Fire(int part_number, boolean state) 
	{
		Log.d("AK_Object","set_Part_Fire");
		boolean res;
		PartState tps = find_Part(part_number);
		if((tps != null) && tps.set_Fire(state)) {
			OnMustSave();
			res = true;
		} else res = false;
		return res;
	}

	/**
	 * Устанавливает состояние раздела с тревогой
	 * @param part_number номер раздела
	 * @param state true - стоит тревога
	 * @return true, если операция успешна.
	 */
	protected boolean set_Part_Alarm(int part_number, boolean state) 
	{
		Log.d("AK_Object","set_Part_Alarm");
		boolean res;
		PartState tps = find_Part(part_number);
		if((tps != null) && tps.set_Alarm(state)) {
			OnMustSave();
			res = true;
		} else res = false;
		return res;
	}

	/**
	 * Функция удаляет раздел из списка. Возвращает true, если раздел был в списке.
	 * @param part_number номер раздела
	 * @return true, если удаление произошло успешно.
	 */
	protected boolean rem_Part(int part_number) 
	{
		Log.d("AK_Object","rem_Part");
		boolean res = false;
		for(int i = 0; i < m_Parts.size(); i++) {
			PartState tps = m_Parts.get(i);
			if(tps.get_Number() == part_number) {
				m_Parts.remove(i);
				OnMustSave();
				res = true;
				break;
			}
		}
		return res;
	}

	/**
	 * Функция возвращает только номера разделов из переданной битовой маски.
	 * @param part_mask битовый массив. бит0-раздел1, бит1-раздел2 ... бит63-раздел64
	 * @return часть переданной битовой маски (только реально существующие разделы).
	 */
	protected long get_PartsMask(long part_mask) 
	{
		// Keeps only the bits of existing parts.
		return get_PartsMask() & part_mask;
	}

	/**
	 * Функция возвращает только разделы из переданной битовой маски в виде битовой маски индексов.
	 * @param part_mask битовый массив. бит0-раздел1, бит1-раздел2 ... бит63-раздел64
	 * @return битовая маска индексов существующих разделов из переданной маски.
	 */
	protected long get_PartsIndexMask(long part_mask) 
	{
		long index_mask = 0;
		for(int i = 0; i < m_Parts.size(); i++) {
			PartState tps = m_Parts.get(i);
			// Parts [1, 2, 5] with part mask 0b10001 give position mask 0b101.
			if((part_mask & (1L << (tps.get_Number()-1))) != 0) {
				index_mask |= (1L << i);
			}
		}
		return index_mask;
	}

	/**
	 * Функция приводит список разделов в соответствие с переданной маской разделов.
	 * @param new_part_mask битовый массив. бит0-раздел1, бит1-раздел2 ... бит63-раздел64
	 * @param with_remove флаг того что список можно урезать.
	 * @return true, если что-то поменялось.
	 */
	protected boolean set_PartsMask(long new_part_mask, boolean with_remove) 
	{
		long parts_mask = get_PartsMask();
		long dif_parts_msk = parts_mask ^ new_part_mask;
		boolean res;
		// Walks the differing bits from part 1 upward. Missing parts are added, and extra parts
		// are removed only when with_remove is set. Returns true whenever the masks differ, even
		// if nothing was removed. With parts 1..16 (0xFFFF), new mask 0x3 and with_remove set,
		// parts 3 to 16 are dropped.
		if(dif_parts_msk != 0) {
			int part_number = 1;
			while((part_number <= 64) && (dif_parts_msk != 0)) {
				long cur_mask = 1L << (part_number-1);
				if((dif_parts_msk & cur_mask) != 0) {
					if((new_part_mask & cur_mask) != 0) add_Part(part_number);
					else if(with_remove) rem_Part(part_number);
					dif_parts_msk &= ~cur_mask;
				}
				part_number++;
			}
			res = true;
		} else res = false;
		return res;
	}

	/**
	 * Функция получает итоговое состояние всех разделов.
	 * @return итоговое состояние разделов
	 */
	protected PartState get_SummaryPartsState() 
	{
		// -1 has all 64 bits set, so every part counts.
		return get_SummaryPartsState(-1);
	}

	/**
	 * Функция получает итоговое состояние выбранных разделов по маске.
	 * @param parts_mask битовая маска разделов
	 * @return итоговое состояние разделов
	 */
	protected PartState get_SummaryPartsState(long parts_mask) 
	{
		PartState full_ps = new PartState();
		for(PartState tps : m_Parts) {
			long tmp_mask = 1L << (tps.get_Number()-1);
			if((parts_mask & tmp_mask) != 0) full_ps.add_State(tps.get_State());
		}
		return full_ps;
	}

	/**
	 * Возвращает реле по указанному номеру
	 * @param rele_number номер реле
	 * @return ReleState либо null, если такого реле нет.
	 */
	protected ReleState find_Rele(int rele_number) 
	{
		for(ReleState state : m_Reles) {
			if(state.get_Number() == rele_number) return state;
		}
		return null;
	}

	/**
	 * Функция добавляет новое реле в список. Возвращает true, если новое реле добавилось.
	 * @param rele_number номер реле
	 * @return true, если новое реле добавилось.
	 */
	protected boolean add_Rele(int rele_number) 
	{
		boolean res;
		Log.d("AK_Object","add_Rele");
		// Same rules as add_Part: numbers start at 1, with no duplicates, sorted ascending. The
		// AK_ReleControl constructor relies on the last entry having the highest number.
		if(rele_number > 0) {
			res = false;
			for(int i = 0; i < m_Reles.size(); i++) {
				ReleState trs = m_Reles.get(i);
				if(trs.get_Number() == rele_number) return false;
				if(trs.get_Number() > rele_number) {
					m_Reles.add(i, new ReleState(rele_number, RELE_STATE.None));
					res = true;
					OnMustSave();
					break;
				}
			}
			if(! res) {
				m_Reles.add(new ReleState(rele_number, RELE_STATE.None));
				res = true;
				OnMustSave();
			}
		} else res = false;
		return res;
	}

	/**
	 * Устанавливает состояние реле
	 * @param rele_number номер реле
	 * @param state новое состояние реле
	 * @return true, если операция успешна.
	 */
	protected boolean set_Rele(int rele_number, RELE_STATE state) 
	{
		Log.d("AK_Object","set_Rele");
		boolean res;
		ReleState trs = find_Rele(rele_number);
		if((trs != null) && trs.set_State(state)) {
			OnMustSave();
			res = true;
		} else res = false;
		return res;
	}

	/**
	 * Функция удаляет реле из списка. Возвращает true, если реле было в списке.
	 * @param rele_number номер реле
	 * @return true, если удаление произошло успешно.
	 */
	protected boolean rem_Rele(int rele_number) 
	{
		Log.d("AK_Object","rem_Rele");
		boolean res = false;
		for(int i = 0; i < m_Reles.size(); i++) {
			ReleState trs = m_Reles.get(i);
			if(trs.get_Number() == rele_number) {
				m_Reles.remove(i);
				OnMustSave();
				res = true;
				break;
			}
		}
		return res;
	}

	private boolean StartSending(long delayMillis) {
		Log.d("AK_Object","StartSending");
		// The model performs StartDequeue after the delay, and OnDelayedHandler handles it.
		return BeginDelayedAction(ASYNCH_ACTION.StartDequeue, 0, 0, null, delayMillis);
	}

	private boolean StartTimer(long delayMillis, TYPE cmd) {
		Log.d("AK_Object","StartTimer:"+String.valueOf(delayMillis));
		// Result and command travel as enum ordinals and are decoded with values() in
		// OnDelayedHandler, so RESULT and TYPE order must match on both ends. When the delay
		// passes, the command receives Answer_Timeout.
		return BeginDelayedAction(ASYNCH_ACTION.TimeoutResultDequeue, RESULT.Answer_Timeout.ordinal(), cmd.ordinal(), null, delayMillis);
	}

	private void StopTimer() {
		Log.d("AK_Object","StopTimer");
		EndDelayedAction(ASYNCH_ACTION.TimeoutResultDequeue);
	}

	private void SendResult(RESULT result, AK_Message.TYPE cmd, String details) {
		Log.d("AK_Object","ChannelResult - "+result.name()+" - "+cmd.name());
		// When the model cannot schedule the action, the result is handled at once on the calling
		// thread. This can re-enter the exchange from inside a message handler.
		if(!BeginDelayedAction(ASYNCH_ACTION.ResultDequeue, result.ordinal(), cmd.ordinal(), details, 0)) {
			OnDelayedHandler(ASYNCH_ACTION.ResultDequeue, result.ordinal(), cmd.ordinal(), details);
		}
	}

	/**
	 * Функция добавляет сообщение в очередь для отправки.
	 * @param msg сообщение для отправки
	 */
	private boolean SendMessage(AK_Message msg) 
	{
		Log.d("AK_Object","SendMessage");
		boolean res;
		if((msg != null) && (m_ModelCallback != null)) {
			// Number, format and password are stamped at queue time, so later changes do not
			// affect commands already queued.
			msg.set_AK_Number(get_AK_Number());
			msg.set_Format(m_Format);
			msg.set_Field_Password(m_Password);
			// Emptiness is read before offer. Dequeueing starts only when nothing was pending and
			// no command is in flight; otherwise the running exchange drains the queue after its
			// result.
			boolean empty = m_CommandQueue.isEmpty();
			if(m_CommandQueue.offer(msg)) {
				res = true;
				Log.d("AK_Object","SendMessage_added");
				if(empty && (m_cur_message == null)) {
					// Sending starts after one second. If it cannot be scheduled, false is
					// returned although the message stays queued.
					if(StartSending(1000)) {
						Log.d("AK_Object","SendMessage_started");
						res = true;
					} else {
						Log.d("AK_Object","SendMessage_NOTstarted");
						res = false;
					}
				}
			} else res = false;
		} else res = false;
		return res;
	}

	public void OnDelayedHandler(ASYNCH_ACTION action, int arg1, int arg2, Object arg3) {
		Log.d("AK_Object","OnDelayedHandler: action="+action+", arg1="+arg1+", arg2="+arg2);
		AK_Message msg = null;
		if(action == ASYNCH_ACTION.StartDequeue) {
			// A start request is ignored while a command is in flight.
			if(m_cur_message != null) return;
		} else if((action == ASYNCH_ACTION.ResultDequeue) || (action == ASYNCH_ACTION.TimeoutResultDequeue)) {
			RESULT result = RESULT.values()[arg1];
			TYPE command = AK_Message.TYPE.values()[arg2];
			String details = (String)arg3;
			// Results for any other command type, such as a late timer, leave the current command
			// and the queue alone.
			if((m_cur_message != null) && (command == m_cur_message.get_Type())) {
				Log.d("AK_Object","OnDelayedHandler.Result: action="+action+", result="+result);
				msg = m_cur_message;
				switch(result) {
				// These are only logged; the timer is not stopped here.
				case Sent:
				case FaultAKNumber:
					add_LogResult(result, details);
					break;
				case No_Sent:
				case No_Delivery:
				case Answer_Timeout:
					StopTimer();
					m_flagBusy = false;
					add_LogResult(result, details);
					// Пробуем SMS-канал или следующий телефон из списка
					if(msg.get_Channel() == CHANNEL.Net) {
						if(AskUserForSendSMS(msg)) return;
					} else if(msg.get_Channel() == CHANNEL.Sms) {
						m_WorkPhone = -1;
						int cur_phone = msg.get_SubChannel();
						// Tries the following phones, wrapping to 0, for at most size-1 attempts.
						// It stops on reaching the phone the rotation began with. With two phones
						// started at 0, a failure on 0 tries 1, and a failure on 1 ends the
						// rotation.
						for(int cnt = m_Phones.size(); cnt > 1; cnt--) {
							if(++cur_phone >= m_Phones.size()) cur_phone = 0;
							if(cur_phone != m_start_phone) {
								if(SendSMS(msg, cur_phone)) return;
							} else break;
						}
					}
					break;
				case Complete:
					StopTimer();
					m_flagBusy = false;
					add_LogResult(result, details);
					break;
				case AllowUserForSendSMS:
					StopTimer();
					m_flagBusy = false;
					// Теперь команду можно отправить
					int cur_phone = m_WorkPhone;
					if(cur_phone < 0) cur_phone = 0;
					m_start_phone = cur_phone;
					if(SendSMS(msg, cur_phone)) return;
					break;
				case DeclineUserForSendSMS:
					StopTimer();
					m_flagBusy = false;
					// Пользователь отказался от отправки через SMS.
					add_LogResult(result, details);
					break;
				}
				// Frees the slot so the loop below can take the next command.
				m_cur_message = null;
			} else if(m_cur_message != null) return;
		}
		Log.d("AK_Object","DequeueMessage");
		// Takes queued commands in order until one is actually sent. The network is tried first
		// when enabled, with a question to the user as fallback; otherwise SMS goes from the work
		// phone. A command that finds no channel is logged as No_Channels and dropped.
		while(! m_CommandQueue.isEmpty()) {
			m_cur_message = m_CommandQueue.poll();
			m_flagBusy = false;
			msg = m_cur_message;
			if(msg != null) {
				if(is_NetEnable()) {
					if(SendNetSMS(msg)) break;
					else if(AskUserForSendSMS(msg)) break;
				} else {
					int cur_phone = m_WorkPhone;
					if(cur_phone < 0) cur_phone = 0;
					m_start_phone = cur_phone;
					if(SendSMS(msg, cur_phone)) break;
				}
				// больше нет каналов для отправки это сообщение - выполним следующую команду.
				add_LogResult(RESULT.No_Channels, null);
				m_cur_message = null;
			}
		}
	}

	private boolean SendSMS(AK_Message msg, int cur_phone) {
		Log.d("AK_Object","SendSMS msg="+msg+"\n\t\tcur_phone="+String.valueOf(cur_phone));
		// An index outside the list falls back to phone 0.
		if(cur_phone < 0 || cur_phone >= m_Phones.size()) cur_phone = 0;
		// The answer timer starts before the send and is stopped on every failure path after it.
		if((m_ModelCallback != null) && (msg != null) 
				&& IsAvailableSMSChannel() && !m_Phones.isEmpty()
				&& StartTimer(m_AnswerTimeout, msg.get_Type())) 
		{
			// Channel and phone index are set first, so a later result can tell which phone the
			// command went to.
			msg.set_Channel(CHANNEL.Sms);
			msg.set_SubChannel(cur_phone);
			TYPE msg_type = msg.get_Type();
			String phone = m_Phones.get(cur_phone).m_phone;
			String body = msg.PackSMS();
			if(body != null) {
				Log.d("AK_Object","Отправка SMS команды: "+msg_type.name());
				if(m_ModelCallback.SendSMS(this, phone, body)) {
					// Busy only once the model has accepted the text.
					m_flagBusy = true;
					add_LogCommand(msg_type, CHANNEL.Sms, cur_phone);
					return true;
				}
			}
			StopTimer();
		}
		return false;
	}

	private boolean SendNetSMS(AK_Message msg) 
	{
		Log.d("AK_Object","SendNetSMS msg="+msg);
		boolean res;
		// Needs network exchange enabled and the object online. Subchannel -1 marks the network.
		// The timer is stopped again if packing or sending fails.
		if((m_ModelCallback != null) && (msg != null) 
				&& is_NetEnable() && is_NetConnected() 
				&& StartTimer(m_AnswerTimeout, msg.get_Type())) 
		{
			msg.set_Channel(CHANNEL.Net);
			msg.set_SubChannel(-1);
			TYPE msg_type = msg.get_Type();
			String body = msg.PackSMS();
			if(body != null) {
				Log.d("AK_Object","Отправка INET-SMS команды: "+msg_type.name());
				if(m_ModelCallback.SendNetCommand(this, get_Password(), body)) {
					m_flagBusy = true;
					add_LogCommand(msg_type, CHANNEL.Net, -1);
					res = true;
				} else res = false;
			} else res = false;
			if(!res) StopTimer();
		} else res = false;
		return res;
	}

	private boolean AskUserForSendSMS(AK_Message msg) 
	{
		Log.d("AK_Object","AskUserForSendSMS msg="+msg);
		boolean res;
		// The question needs an SMS channel and at least one phone. The timer bounds the wait for
		// the answer, which comes back through AnswerUserForSendSMS.
		if((m_ModelCallback != null) && (msg != null) 
				&& IsAvailableSMSChannel() && !m_Phones.isEmpty()
				&& StartTimer(m_AnswerTimeout, msg.get_Type())) 
		{
			TYPE msg_type = msg.get_Type();
			Log.d("AK_Object","AskUserForSendSMS запрос");
			if(m_ModelCallback.AskUserForSendSMS(this, msg_type)) {
				// No channel while the question is open, so its timeout ends the command instead
				// of asking again.
				msg.set_Channel(CHANNEL.None);
				m_flagBusy = true;
				res = true;
			} else {
				StopTimer();
				res = false;
			}
		} else res = false;
		return res;
	}

	private boolean IsAvailableSMSChannel() {
		return (m_ModelCallback != null) && m_ModelCallback.IsAvailableSMSChannel();
	}

	public void HandleNoDelivery(String details) {
		// A report with no command in flight (another object's, or a late one) is passed over.
		if(m_cur_message != null) SendResult(RESULT.No_Delivery, m_cur_message.get_Type(), details);
	}

	public void HandleNoSent(String details) {
		if(m_cur_message != null) SendResult(RESULT.No_Sent, m_cur_message.get_Type(), details);
	}

	public boolean HandleReceiveSMS(String phone, String body) {
		Log.d("AK_Object","HandleReceiveSMS");
		boolean res;
		if((phone != null) && (body != null) && (! m_Phones.isEmpty())) {
			res = false;
			for(int i = 0; i < m_Phones.size(); i++) {
				// Only listed phones are accepted. An unknown sender returns false and nothing is
				// logged.
				if(m_Phones.get(i).m_phone.equals(phone)) {
					AK_Message msg = new AK_Message();
					msg.set_AK_Number(get_AK_Number());
					msg.set_Channel(CHANNEL.Sms);
					msg.set_SubChannel(i);
					if(msg.UnPackSMS(body)) {
						// A reply counts toward the work phone only when it carries this object's
						// number.
						if(msg.get_AK_Number() == get_AK_Number()) m_WorkPhone = i;
						HandleReceiveMesage(msg);
					} else {
						add_LogMessage(TYPE.Unknown, body, LOG_RECORD_TYPE.Unknown, CHANNEL.Sms, i);
					}
					// True for any listed sender, whether or not the body parsed.
					res = true;
					break;
				}
			}
		} else res = false;
		return res;
	}

	public void HandleChangeInetSMSState(int ak_num, boolean connected) {
		if(m_NetEnable) {
			// -1 reports all objects at once; only a transition to offline is acted on there.
			if(ak_num == -1) {
				if(! connected && m_NetConnected) {
					Log.d("AK_Object","HandleChangeInetSMS.all_offline");
					m_NetConnected = false;
					AK_Message msg = m_cur_message;
					// A network command in flight is ended as Answer_Timeout so the queue can move
					// on.
					if((msg != null) && (msg.get_Channel() == CHANNEL.Net)) {
						SendResult(RESULT.Answer_Timeout, msg.get_Type(), "AK disconnect");
					}
					OnChangeConnectSignal(false);
				}
			} else if(ak_num == get_AK_Number()) {
				if(connected) {
					Log.d("AK_Object","HandleChangeInetSMS.online:"+String.valueOf(ak_num));
					m_NetConnected = true;
					OnChangeConnectSignal(true);
				} else if(m_NetConnected) {
					Log.d("AK_Object","HandleChangeInetSMS.offline:"+String.valueOf(ak_num));
					m_NetConnected = false;
					AK_Message msg = m_cur_message;
					if((msg != null) && (msg.get_Channel() == CHANNEL.Net)) {
						SendResult(RESULT.Answer_Timeout, msg.get_Type(), "AK disconnect");
					}
					OnChangeConnectSignal(false);
				}
			}
		} else {
			// With network exchange off, connection state is cleared without notifying anyone.
			m_NetConnected = false;
		}
	}

	public boolean HandleReceiveInetSMS(int ak_num, String body) {
		Log.d("AK_Object","HandleReceiveInetSMS");
		boolean res;
		if((ak_num == get_AK_Number()) && (body != null)) {
			AK_Message msg = new AK_Message();
			msg.set_AK_Number(get_AK_Number());
			msg.set_Channel(CHANNEL.Net);
			msg.set_SubChannel(-1);
			if(msg.UnPackSMS(body)) {
				HandleReceiveMesage(msg);
			} else {
				add_LogMessage(TYPE.Unknown, body, LOG_RECORD_TYPE.Unknown, CHANNEL.Net, -1);
			}
			res = true;
		} else res = false;
		return res;
	}

	private boolean HandleReceiveMesage(AK_Message msg) 
	{
		Log.d("AK_Object","Receive AK_Message AK_Number = "+String.valueOf(msg.get_AK_Number()));
		Log.d("AK_Object","Receive AK_Message Type = "+msg.get_Type());
		Log.d("AK_Object","Receive AK_Message Format = "+String.valueOf(msg.get_Format()));
		Log.d("AK_Object","Receive AK_Message Password = ***");
		Log.d("AK_Object","Receive AK_Message User = "+msg.get_Field_User());
		Log.d("AK_Object","Receive AK_Message Fields.Size = "+String.valueOf(msg.get_FieldsCount()));
		for(int i = 0; i < msg.get_FieldsCount(); i++) {
			Log.d("AK_Object","Receive AK_Message Key = "+String.valueOf(msg.get_FieldKeyAt(i))+"\t Value = "+msg.get_FieldValueAt(i));			
		}
		boolean res;
		// Messages carrying another number are only logged, as FaultAKNumber.
		if(msg.get_AK_Number() == get_AK_Number()) {
			TYPE msg_tp = msg.get_Type();
			// Common is the default record type. Each handler may change type, description and
			// details before the record is logged at the end.
			LogRecord log_rec = make_LogRecord(msg.get_Type(), "", LOG_RECORD_TYPE.Common, msg.get_Channel(), msg.get_SubChannel());
			if(msg_tp == TYPE.MSG_OKO2) HandleReceiveMessage_OKO2(msg, log_rec);
			else if(msg_tp == TYPE.MSG_Pozhar) HandleReceiveMessage_Pozhar(msg, log_rec);
			else if(msg_tp == TYPE.MSG_Vnimanie_Pozhar) HandleReceiveMessage_Vnimanie_Pozhar(msg, log_rec);
			else if(msg_tp == TYPE.MSG_Trevoga) HandleReceiveMessage_Trevoga(msg, log_rec);
			else if(msg_tp == TYPE.MSG_Vnimanie_Trevoga) HandleReceiveMessage_Vnimanie_Trevoga(msg, log_rec);
			else if(msg_tp == TYPE.MSG_Vskrytie_Korpusa) HandleReceiveMessage_Vskrytie_Korpusa(msg, log_rec);
			else if(msg_tp == TYPE.MSG_Vyzov_Pozharnykh) HandleReceiveMessage_Vyzov_Pozharnykh(msg, log_rec);
			else if(msg_tp == TYPE.MSG_Vyzov_Medpomoschi) HandleReceiveMessage_Vyzov_Medpomoschi(msg, log_rec);
			else if(msg_tp == TYPE.MSG_Vyzov_Politsii) HandleReceiveMessage_Vyzov_Politsii(msg, log_rec);
			else if(msg_tp == TYPE.MSG_Sistema) HandleReceiveMessage_Sistema(msg, log_rec);
			else if(msg_tp == TYPE.MSG_Okhrana) HandleReceiveMessage_Okhrana(msg, log_rec);
			else if(msg_tp == TYPE.MSG_Set_220V) HandleReceiveMessage_Set_220V(msg, log_rec);
			else if(msg_tp == TYPE.MSG_Postanovka) HandleReceiveMessage_Postanovka(msg, log_rec);
			else if(msg_tp == TYPE.MSG_Snjatie) HandleReceiveMessage_Snjatie(msg, log_rec);
			else if(msg_tp == TYPE.MSG_Oshibka) HandleReceiveMessage_Oshibka(msg, log_rec);
			else if(msg_tp == TYPE.MSG_Balance) HandleReceiveMessage_Balance(msg, log_rec);
			else if(msg_tp == TYPE.Unknown) {
				// A message with no recognised type is tried as a balance answer, then as a
				// temperature answer, each only while that request is current. Otherwise it is
				// logged as Unknown.
				if(! HandleReceiveMessage_Balance(msg, log_rec)) {
					if(! HandleReceiveMessage_Temperatures(msg, log_rec)) HandleReceiveMessage_Unknown(msg, log_rec);
				}
			} else HandleReceiveMessage_Unknown(msg, log_rec);
			add_LogMessage(log_rec);
			res = true;
		} else {
			add_LogMessage(msg.get_Type(), getTextMessageResult(RESULT.FaultAKNumber)+" ("+String.valueOf(msg.get_AK_Number())+")", 
					LOG_RECORD_TYPE.FaultAKNumber, msg.get_Channel(), msg.get_SubChannel());
			res = false;
		}
		return res;
	}

	private void HandleReceiveMessage_Unknown(AK_Message msg, LogRecord log_rec) 
	{
		log_rec.m_Description = msg.get_Field_UnknownString();
		log_rec.m_Type = LOG_RECORD_TYPE.Unknown;
	}

	private void HandleReceiveMessage_OKO2(AK_Message msg, LogRecord log_rec) 
	{
		log_rec.m_Details = getTextMessageField(FIELD.Number)+": "+msg.get_Field_Number()+"\n";
		log_rec.m_Details += getTextMessageField(FIELD.Class)+": "+msg.get_Field_Class()+"\n"; 
		log_rec.m_Details += getTextMessageField(FIELD.Code)+": "+msg.get_Field_Code()+"\n";
		log_rec.m_Details += getTextMessageField(FIELD.Part)+": "+msg.get_Field_Part()+"\n";
		log_rec.m_Details += getTextMessageField(FIELD.Zone)+": "+msg.get_Field_Zone();
		log_rec.m_Type = LOG_RECORD_TYPE.Unknown;
	}

	private void HandleReceiveMessage_Pozhar(AK_Message msg, LogRecord log_rec) 
	{
		Integer fld = msg.get_Field_Part();
		if(fld != null) {
			int part_number = fld.intValue();
			log_rec.m_Details = getTextMessageField(FIELD.Part)+": "+String.valueOf(part_number);
			fld = msg.get_Field_Zone();
			if(fld != null) log_rec.m_Details += "\n"+getTextMessageField(FIELD.Zone)+": "+fld;
			fld = msg.get_Field_Address();
			if(fld != null) log_rec.m_Details += "\n"+getTextMessageField(FIELD.Address)+": "+fld;
			log_rec.m_Type = LOG_RECORD_TYPE.Fire;
			// The part is created if the device reports one not yet listed.
			add_Part(part_number);
			set_Part_Fire(part_number, true);
			OnFireSignal();
		}
	}

	private void HandleReceiveMessage_Vnimanie_Pozhar(AK_Message msg, LogRecord log_rec) 
	{
		HandleReceiveMessage_Pozhar(msg, log_rec);
	}

	private void HandleReceiveMessage_Trevoga(AK_Message msg, LogRecord log_rec) 
	{
		Integer fld = msg.get_Field_Part();
		if(fld != null) {
			int part_number = fld.intValue();
			log_rec.m_Details = getTextMessageField(FIELD.Part)+": "+String.valueOf(part_number);
			fld = msg.get_Field_Zone();
			if(fld != null) log_rec.m_Details += "\n"+getTextMessageField(FIELD.Zone)+": "+fld;
			fld = msg.get_Field_Address();
			if(fld != null) log_rec.m_Details += "\n"+getTextMessageField(FIELD.Address)+": "+fld;
			fld = msg.get_Field_User();
			if(fld != null) log_rec.m_Details += "\n"+getTextMessageField(FIELD.User)+": "+fld;
			log_rec.m_Type = LOG_RECORD_TYPE.Alarm;
			add_Part(part_number);
			set_Part_Alarm(part_number, true);
			OnAlarmSignal();
		}
	}

	private void HandleReceiveMessage_Vnimanie_Trevoga(AK_Message msg, LogRecord log_rec) 
	{
		HandleReceiveMessage_Trevoga(msg, log_rec);
	}

	private void HandleReceiveMessage_Vskrytie_Korpusa(AK_Message msg, LogRecord log_rec) 
	{
		log_rec.m_Details = "";
		// Tamper index: block type ordinal times 16, replaced by address times 8 when an address
		// is present, plus the subaddress. Address 2 with subaddress 3 gives 19.
		int tamper_index = 0;
		BLOCK_TYPE block_type = msg.get_Field_Blocktype();
		if(block_type != null) {
			log_rec.m_Details = getTextMessageField(FIELD.BlockType)+": "+getTextMessageBlock(block_type);
			tamper_index = block_type.ordinal()*16;
		}
		Integer fld = msg.get_Field_Address();
		if(fld != null) {
			log_rec.m_Details += "\n"+getTextMessageField(FIELD.Address)+": "+fld;
			tamper_index = fld.intValue()*8;
		}
		fld = msg.get_Field_SubAddress();
		if(fld != null) {
			log_rec.m_Details += "\n"+getTextMessageField(FIELD.SubAddress)+": "+fld;
			tamper_index += fld.intValue();
		}
		log_rec.m_Type = LOG_RECORD_TYPE.Alarm;
		set_TamperState(tamper_index, true);
		OnAlarmSignal();
	}

	private void HandleReceiveMessage_Vyzov_Pozharnykh(AK_Message msg, LogRecord log_rec) 
	{
		Integer fld = msg.get_Field_User();
		if(fld != null) log_rec.m_Details = getTextMessageField(FIELD.User)+": "+fld;
		OnCallFiremanSignal();
	}

	private void HandleReceiveMessage_Vyzov_Medpomoschi(AK_Message msg, LogRecord log_rec) 
	{
		Integer fld = msg.get_Field_User();
		if(fld != null) log_rec.m_Details = getTextMessageField(FIELD.User)+": "+fld;
		OnCallMedicSignal();
	}

	private void HandleReceiveMessage_Vyzov_Politsii(AK_Message msg, LogRecord log_rec) 
	{
		Integer fld = msg.get_Field_User();
		if(fld != null) log_rec.m_Details = getTextMessageField(FIELD.User)+": "+fld;
		OnCallPoliceSignal();
	}

	private void HandleReceiveMessage_Sistema(AK_Message msg, LogRecord log_rec) 
	{
		boolean change = false;
		Boolean state = msg.get_Field_Net220V();
		if(state != null) {
			log_rec.m_Details = getTextMessageField(FIELD.Net220V)+": "+getTextMessagePowerState(state);
			POWER_STATE state1 = state ? POWER_STATE.On : POWER_STATE.Off;
			if(state1 != m_Net220V) {
				m_Net220V = state1;
				change = true;
			}
		}
		state = msg.get_Field_Accumulator();
		if(state != null) {
			log_rec.m_Details += "\n"+getTextMessageField(FIELD.Accumulator)+": "+getTextMessagePowerState(state);
			POWER_STATE state1 = state ? POWER_STATE.On : POWER_STATE.Off;
			if(state1 != m_Accumulator) {
				m_Accumulator = state1;
				change = true;
			}
		}
		state = msg.get_Field_ExternPower();
		if(state != null) {
			log_rec.m_Details += "\n"+getTextMessageField(FIELD.Extern_Power)+": "+getTextMessagePowerState(state);
			POWER_STATE state1 = state ? POWER_STATE.On : POWER_STATE.Off;
			if(state1 != m_ExtPower) {
				m_ExtPower = state1;
				change = true;
			}
		}
		if(change) {
			Log.d("AK_Object","Изменились состояния питания");
			OnMustSave();
		}
		// Checked on every status report, so a bad power state raises the power-down signal each
		// time, not only on change.
		if(get_GoodPower() != POWER_STATE.On) {
			log_rec.m_Type = LOG_RECORD_TYPE.Faults;
			OnPowerDownSignal();
		}
		state = msg.get_Field_GuardState();
		if(state != null) {
			log_rec.m_Details += "\n"+getTextMessageField(FIELD.Guard_State)+": "+getTextMessageArmState(state);
			// If no part is defined yet, all are defined first, so the single guard flag from the
			// message can arm or disarm them.
			if(! get_SummaryPartsState().is_Defined()) {
				for(PartState item : m_Parts) item.set_Defined(true);
			}
			// Applies one armed state to every part, and signals only when the summary differs.
			if(get_SummaryPartsState().is_Armed() != state) {
				for(PartState item : m_Parts) item.set_Armed(state);
				OnGuardSignal(state);
			}
		}
		Integer err = msg.get_Field_ErrorNumber();
		// Compares the unboxed value; null means the message had no error field.
		if(err != null && err != m_Fault) {
			log_rec.m_Details += "\n"+getTextMessageField(FIELD.Error)+": "+err;
			m_Fault = err;
		}
		AK_Message cmd_msg;
		// This report completes a pending CMD_Kontrol_Sistemy.
		if((m_cur_message != null) && ((cmd_msg=m_cur_message).get_Type() == TYPE.CMD_Kontrol_Sistemy)) {
			SendResult(RESULT.Complete, cmd_msg.get_Type(), null);
		}
	}

	private void HandleReceiveMessage_Set_220V(AK_Message msg, LogRecord log_rec) 
	{
		Boolean state = msg.get_Field_Net220V();
		if(state != null) {
			log_rec.m_Details = getTextMessageField(FIELD.Net220V)+": "+getTextMessagePowerState(state);
			POWER_STATE state1 = state ? POWER_STATE.On : POWER_STATE.Off;
			if(state1 != m_Net220V) {
				Log.d("AK_Object","Изменились состояния питания 220");
				m_Net220V = state1;
				OnMustSave();
			}
			if(get_GoodPower() != POWER_STATE.On) {
				log_rec.m_Type = LOG_RECORD_TYPE.Faults;
				OnPowerDownSignal();
			}
		}
	}

	private void HandleReceiveMessage_Okhrana(AK_Message msg, LogRecord log_rec) 
	{
		log_rec.m_Type = LOG_RECORD_TYPE.Guard;
		Long parts_mask = msg.get_Field_PartsGroup();
		Long states_mask = msg.get_Field_StatesGroup();
		if((parts_mask != null) && (states_mask != null)) {
			boolean res = false;
			// The parts list is made to match the message, removing parts it does not name.
			set_PartsMask(parts_mask, true);
			log_rec.m_Details = getTextMessageField(FIELD.Part_Group)+": ";
			boolean show_comma = false;
			boolean armed;
			long tmp_parts_mask = parts_mask;
			int part_number = 1;
			while((part_number <= 64) && (tmp_parts_mask != 0)) {
				long cur_mask = 1L << (part_number-1);
				if((tmp_parts_mask & cur_mask) != 0) {
					// A set bit in the states mask means armed. Parts 0b11 with states 0b01 arm
					// part 1 and disarm part 2.
					if((states_mask & cur_mask) != 0) armed = true;
					else armed = false;

					if(show_comma) log_rec.m_Details += ", ";
					log_rec.m_Details += String.valueOf(part_number)+"-"+getTextMessageArmState(armed);
					show_comma = true;
					if(set_Part_Armed(part_number, armed)) res = true;
					tmp_parts_mask &= ~cur_mask;
				}
				part_number++;
			}
			// The guard signal is raised only when some part changed.
			if(res) OnGuardSignal(get_SummaryPartsState().is_Armed());
		}
		AK_Message cmd_msg;
		if((m_cur_message != null) && ((cmd_msg=m_cur_message).get_Type() == TYPE.CMD_Kontrol_Oknrany)) {
			SendResult(RESULT.Complete, cmd_msg.get_Type(), null);
		}
	}

	private void HandleReceiveMessage_Postanovka(AK_Message msg, LogRecord log_rec) 
	{
		log_rec.m_Type = LOG_RECORD_TYPE.Guard;
		Integer fld = msg.get_Field_User();
		if(fld != null) log_rec.m_Details = getTextMessageField(FIELD.User)+": "+fld+"\n";
		Long parts_mask = msg.get_Field_PartsGroup();
		if(parts_mask != null) {
			// Parts are added but never removed here, and the guard signal is raised on every such
			// message.
			set_PartsMask(parts_mask, false);
			log_rec.m_Details += getTextMessageField(FIELD.Part_Group)+": ";
			boolean show_comma = false;
			long tmp_parts_mask = parts_mask;
			int part_number = 1;
			while((part_number <= 64) && (tmp_parts_mask != 0)) {
				long cur_mask = 1L << (part_number-1);
				if((tmp_parts_mask & cur_mask) != 0) {
					if(show_comma) log_rec.m_Details += ", ";
					log_rec.m_Details += String.valueOf(part_number);
					show_comma = true;
					set_Part_Armed(part_number, true);
					tmp_parts_mask &= ~cur_mask;
				}
				part_number++;
			}
			OnGuardSignal(get_SummaryPartsState().is_Armed());
		}
		AK_Message cmd_msg;
		if((m_cur_message != null) && ((cmd_msg=m_cur_message).get_Type() == TYPE.CMD_Postanovka_Razdelov)) {
			SendResult(RESULT.Complete, cmd_msg.get_Type(), null);
		}
	}

	private void HandleReceiveMessage_Snjatie(AK_Message msg, LogRecord log_rec) 
	{
		log_rec.m_Type = LOG_RECORD_TYPE.Guard;
		Integer fld = msg.get_Field_User();
		if(fld != null) log_rec.m_Details = getTextMessageField(FIELD.User)+": "+fld+"\n";
		Long parts_mask = msg.get_Field_PartsGroup();
		if(parts_mask != null) {
			// Parts are added but never removed here, and the guard signal is raised on every such
			// message.
			set_PartsMask(parts_mask, false);
			log_rec.m_Details += getTextMessageField(FIELD.Part_Group)+": ";
			boolean show_comma = false;
			long tmp_parts_mask = parts_mask;
			int part_number = 1;
			while((part_number <= 64) && (tmp_parts_mask != 0)) {
				long cur_mask = 1L << (part_number-1);
				if((tmp_parts_mask & cur_mask) != 0) {
					if(show_comma) log_rec.m_Details += ", ";
					log_rec.m_Details += String.valueOf(part_number);
					show_comma = true;
					set_Part_Armed(part_number, false);
					tmp_parts_mask &= ~cur_mask;
				}
				part_number++;
			}
			OnGuardSignal(get_SummaryPartsState().is_Armed());
		}
		AK_Message cmd_msg;
		if((m_cur_message != null) && ((cmd_msg=m_cur_message).get_Type() == TYPE.CMD_Snjatie_Razdelov)) {
			SendResult(RESULT.Complete, cmd_msg.get_Type(), null);
		}
	}

	private void HandleReceiveMessage_Oshibka(AK_Message msg, LogRecord log_rec) 
	{
		log_rec.m_Type = LOG_RECORD_TYPE.Error;
		String err_str = msg.get_Field_ErrorString();
		if(err_str == null) {
			Integer err = msg.get_Field_ErrorNumber();
			if(err != null) err_str = getTextMessageField(FIELD.Error)+" "+err.toString();
		}
		if(err_str != null) log_rec.m_Details = err_str;
		AK_Message cmd_msg;
		// Any error reply completes whatever command is current, unless its type is Unknown.
		if((m_cur_message != null) && ((cmd_msg=m_cur_message).get_Type() != TYPE.Unknown)) {
			// Relay state changes only when the reply text is OK, in any letter case, and the
			// relay number comes from the sent command.
			if("OK".equalsIgnoreCase(err_str)) {
				if(cmd_msg.get_Type() == TYPE.CMD_Rele_Zamknut) {
					Integer rele = cmd_msg.get_Field_Rele();
					if(rele != null) set_Rele(rele, RELE_STATE.On);
				} else if(cmd_msg.get_Type() == TYPE.CMD_Rele_Razomknut) {
					Integer rele = cmd_msg.get_Field_Rele();
					if(rele != null) set_Rele(rele, RELE_STATE.Off);
				}
			}
			SendResult(RESULT.Complete, cmd_msg.get_Type(), null);
		}
	}

	private boolean HandleReceiveMessage_Balance(AK_Message msg, LogRecord log_rec) 
	{
		boolean res;
		if((m_cur_message != null) && (m_cur_message.get_Type() == TYPE.CMD_Zapros_Balansa)) {
			String balance = msg.get_Field_Balance();
			// An untyped reply carries the balance as raw text, and the record is relabelled as a
			// balance message.
			if(msg.get_Type() == TYPE.Unknown) {
				balance = msg.get_Field_UnknownString();
				log_rec.m_Description = getTextMessageType(TYPE.MSG_Balance);
			}
			if(balance != null) log_rec.m_Details = balance;
			// Stored on the work phone. With no work phone (-1) the balance is only logged.
			IPhoneRecord ph_rec = get_Phone(m_WorkPhone);
			if(ph_rec != null) ph_rec.set_Balance(balance);
			SendResult(RESULT.Complete, TYPE.CMD_Zapros_Balansa, null);
			res = true;
		} else res = false;
		return res;
	}

	private boolean HandleReceiveMessage_Temperatures(AK_Message msg, LogRecord log_rec) 
	{
		boolean res;
		if((m_cur_message != null) && (m_cur_message.get_Type() == TYPE.CMD_Zapros_Temperatury)) {
			log_rec.m_Description = getTextMessageType(TYPE.MSG_Temperatures);
			String temper = null;
			if(msg.get_Type() == TYPE.Unknown) temper = msg.get_Field_UnknownString();
			if(temper != null) log_rec.m_Details = temper;
			SendResult(RESULT.Complete, TYPE.CMD_Zapros_Temperatury, null);
			res = true;
		} else res = false;
		return res;
	}

	public static class Log_Saving implements Serializable {
        public String Description;
        public String Details;
        public String TimeStamp;
        public String Type;
        public String Channel;
        public int SubChannel;
    }

	public static class ReleControl_Saving implements Serializable {
        public String Name;
        public int ReleNumber;
    }

	public static class PartsGroup_Saving implements Serializable {
        public String Name;
        public long PartsMask;
    }

	public static class Part_Rele_Saving implements Serializable {
        public int Number;
        public String State;
    }

	public static class Phone_Saving implements Serializable {
        public String Phone;
        public int Send_SIM;
    }

	/**
	 * Enums are stored by name and read back through TryEnumParse.
	 */
	public static class Saving implements Serializable {
        public String Name;
        public short AK_Number;
        public int Format;
        public String Password;
        public int AnswerTimeout;
        public boolean NetEnabled;
        public Phone_Saving[] Phones;
        public PartsGroup_Saving[] PartsGroups;
        public ReleControl_Saving[] ReleControls;
        public Part_Rele_Saving[] Parts;
        public Part_Rele_Saving[] Reles;
        public int TampersMask;
        public int Fault;
        public String Net220V;
        public String Accumulator;
        public String ExtPower;
        public int WorkPhone;
        public int balance_variant;
        public boolean new_massage_signal;
        public boolean power_down_signal;
        public boolean disarm_signal;
        public boolean alarm_signal;
        public boolean fire_signal;
        public boolean disconnect_signal;
        public Log_Saving[] MessageLog;
    }

	/**
	 * Возвращает сохраняемые данные объекта.
	 * Не входят некоторые параметры состояния.
	 */
	public Saving get_Saving() {
		// Connection state, the command queue and the call signals are not included.
		Saving saving = new Saving();
		saving.Name = m_Name;
		saving.AK_Number = m_AK_Number;
		saving.Format = m_Format;
		saving.Password = m_Password;
		saving.AnswerTimeout = m_AnswerTimeout;
		saving.NetEnabled = m_NetEnable;
		saving.Phones = new Phone_Saving[m_Phones.size()];
		for(int i = 0; i < saving.Phones.length; i++) {
			PhoneRecord ph_src = m_Phones.get(i);
			Phone_Saving ph_save = new Phone_Saving();
			ph_save.Phone = ph_src.m_phone;
			ph_save.Send_SIM = ph_src.m_send_SIM;
			saving.Phones[i] = ph_save;
		}
		saving.PartsGroups = new PartsGroup_Saving[m_PartsGroups.size()];
		for(int i = 0; i < saving.PartsGroups.length; i++) {
			AK_PartsGroup pg_src = m_PartsGroups.get(i);
			PartsGroup_Saving pg_save = new PartsGroup_Saving();
			pg_save.Name = pg_src.m_Name;
			pg_save.PartsMask = pg_src.m_PartsMask;
			saving.PartsGroups[i] = pg_save;
		}
		saving.ReleControls = new ReleControl_Saving[m_ReleControl.size()];
		for(int i = 0; i < saving.ReleControls.length; i++) {
			AK_ReleControl rc_src = m_ReleControl.get(i);
			ReleControl_Saving rc_save = new ReleControl_Saving();
			rc_save.Name = rc_src.m_Name;
			rc_save.ReleNumber = rc_src.m_ReleNumber;
			saving.ReleControls[i] = rc_save;
		}
		saving.Parts = new Part_Rele_Saving[m_Parts.size()];
		for(int i = 0; i < saving.Parts.length; i++) {
			PartState ps_src = m_Parts.get(i);
			Part_Rele_Saving ps_save = new Part_Rele_Saving();
			ps_save.Number = ps_src.m_Number;
			ps_save.State = ps_src.m_State.name();
			saving.Parts[i] = ps_save;
		}
		saving.Reles = new Part_Rele_Saving[m_Reles.size()];
		for(int i = 0; i < saving.Reles.length; i++) {
			ReleState rs_src = m_Reles.get(i);
			Part_Rele_Saving rs_save = new Part_Rele_Saving();
			rs_save.Number = rs_src.m_Number;
			rs_save.State = rs_src.m_State.name();
			saving.Reles[i] = rs_save;
		}
		saving.TampersMask = m_TampersMask;
		saving.Fault = m_Fault;
		saving.Net220V = m_Net220V.name();
		saving.Accumulator = m_Accumulator.name();
		saving.ExtPower = m_ExtPower.name();
		saving.WorkPhone = m_WorkPhone;
		saving.balance_variant = m_balance_variant;
		saving.new_massage_signal = m_new_massage_signal;
		saving.power_down_signal = m_power_down_signal;
		saving.disarm_signal = m_disarm_signal;
		saving.alarm_signal = m_alarm_signal;
		saving.fire_signal = m_fire_signal;
		saving.disconnect_signal = m_disconnect_signal;
		saving.MessageLog = new Log_Saving[m_MessageLog.size()];
		for(int i = 0; i < saving.MessageLog.length; i++) {
			LogRecord log_src = m_MessageLog.get(i);
			Log_Saving log_save = new Log_Saving();
			log_save.Description = log_src.m_Description;
			log_save.Details = log_src.m_Details;
			log_save.TimeStamp = log_src.m_TimeStamp;
			log_save.Type = log_src.m_Type.name();
			log_save.Channel = log_src.m_Channel.name();
			log_save.SubChannel = log_src.m_SubChannel;
			saving.MessageLog[i] = log_save;
		}
		return saving;
	}

	/**
	 * Функция заполняет данные объекта из saving объекта.
	 * возвращает false если saving null.
	 * @param saving указатель на данные
	 */
	public boolean set_Saving(Saving saving) 
	{
		boolean res;
		if(saving != null) {
			// Fields are assigned directly, so loading bypasses the setters' checks. Only the
			// password is normalised, and only the nested constructors below request saves through
			// set_Name.
			m_Name = saving.Name;
			m_AK_Number = saving.AK_Number;
			m_Format = saving.Format;
			m_Password = correctPassword(saving.Password);
			m_AnswerTimeout = saving.AnswerTimeout;
			m_NetEnable = saving.NetEnabled;
			if(m_Password.isEmpty()) m_NetEnable = false;
			if(m_Phones == null) m_Phones = new ArrayList<PhoneRecord>();
			else m_Phones.clear();
			if(saving.Phones != null) {
				for(int i = 0; i < saving.Phones.length; i++) {
					Phone_Saving ph_save = saving.Phones[i];
					PhoneRecord ph_dst = new PhoneRecord(this, ph_save.Phone, ph_save.Send_SIM);
					m_Phones.add(ph_dst);
				}
			}
			if(m_PartsGroups == null) m_PartsGroups = new ArrayList<AK_PartsGroup>();
			else m_PartsGroups.clear();
			if(saving.PartsGroups != null) {
				for(int i = 0; i < saving.PartsGroups.length; i++) {
					PartsGroup_Saving pg_save = saving.PartsGroups[i];
					AK_PartsGroup pg_dst = new AK_PartsGroup(this, pg_save.Name);
					// The mask from the constructor is overwritten with the saved one, untrimmed.
					pg_dst.m_PartsMask = pg_save.PartsMask;
					m_PartsGroups.add(pg_dst);
				}
			}
			if(m_ReleControl == null) m_ReleControl = new ArrayList<AK_ReleControl>();
			else m_ReleControl.clear();
			if(saving.ReleControls != null) {
				for(int i = 0; i < saving.ReleControls.length; i++) {
					ReleControl_Saving rc_save = saving.ReleControls[i];
					AK_ReleControl rc_dst = new AK_ReleControl(this, rc_save.Name);
					rc_dst.m_ReleNumber = rc_save.ReleNumber;
					m_ReleControl.add(rc_dst);
				}
			}
			if(m_Parts == null) m_Parts = new ArrayList<PartState>();
			else m_Parts.clear();
			if(saving.Parts != null) {
				for(int i = 0; i < saving.Parts.length; i++) {
					Part_Rele_Saving ps_save = saving.Parts[i];
					PartState ps_dst = new PartState(ps_save.Number);
					// Unknown or missing state names load as None.
					ps_dst.m_State = TryEnumParse(PART_STATE.class, ps_save.State, PART_STATE.None);
					m_Parts.add(ps_dst);
				}
			}
			// This clear runs after the relay controls are rebuilt. The relays their constructors
			// added are discarded, and only saved relays remain.
			if(m_Reles == null) m_Reles = new ArrayList<ReleState>();
			else m_Reles.clear();
			if(saving.Reles != null) {
				for(int i = 0; i < saving.Reles.length; i++) {
					Part_Rele_Saving rs_save = saving.Reles[i];
					ReleState rs_dst = new ReleState(rs_save.Number);
					rs_dst.m_State = TryEnumParse(RELE_STATE.class, rs_save.State, RELE_STATE.None);
					m_Reles.add(rs_dst);
				}
			}
			m_TampersMask = saving.TampersMask;
			m_Fault = saving.Fault;
			m_Net220V = TryEnumParse(POWER_STATE.class, saving.Net220V, POWER_STATE.None);
			m_Accumulator = TryEnumParse(POWER_STATE.class, saving.Accumulator, POWER_STATE.None);
			m_ExtPower = TryEnumParse(POWER_STATE.class, saving.ExtPower, POWER_STATE.None);
			m_WorkPhone = saving.WorkPhone;
			m_balance_variant = saving.balance_variant;
			m_new_massage_signal = saving.new_massage_signal;
			m_power_down_signal = saving.power_down_signal;
			m_disarm_signal = saving.disarm_signal;
			m_alarm_signal = saving.alarm_signal;
			m_fire_signal = saving.fire_signal;
			m_disconnect_signal = saving.disconnect_signal;
			if(m_MessageLog == null) m_MessageLog = new ArrayList<LogRecord>();
			else m_MessageLog.clear();
			if(saving.MessageLog != null) {
				for(int i = 0; i < saving.MessageLog.length; i++) {
					Log_Saving log_save = saving.MessageLog[i];
					LogRecord log_dst = new LogRecord();
					log_dst.m_Description = log_save.Description;
					log_dst.m_Details = log_save.Details;
					log_dst.m_TimeStamp = log_save.TimeStamp;
					log_dst.m_Type = TryEnumParse(LOG_RECORD_TYPE.class, log_save.Type, LOG_RECORD_TYPE.Unknown);
					log_dst.m_Channel = TryEnumParse(CHANNEL.class, log_save.Channel, CHANNEL.None);
					log_dst.m_SubChannel = log_save.SubChannel;
					m_MessageLog.add(log_dst);
				}
			}
			res = true;
		} else res = false;
		return res;
	}

	static <T extends Enum<T>> T TryEnumParse(Class<T> enumType,
			String name, T default_value) {
		Enum[] ar = enumType.getEnumConstants();
		for(Enum e : ar) {
			// A null or unknown name returns the default, since name() never equals null.
			if(e.name().equals(name)) return (T)e;
		}
		return default_value;
	}

	/**
	 * Persisted by name; each value encodes a combination of the armed, damaged and fire flags.
	 */
	public enum PART_STATE {
		None, Defined, Damaged, Armed, Alarm,
		Fire, DamagedFire, ArmedFire, AlarmFire }

	public enum RELE_STATE { None, Off, On }

	public enum POWER_STATE { None, Off, On }

	/**
	 * Ordinals travel through delayed actions (see StartTimer), so the order must stay in step
	 * with the decoding in OnDelayedHandler.
	 */
	public enum RESULT {
		None, Sent, Complete, No_Sent, No_Delivery, No_Channels,
		Answer_Timeout, AllowUserForSendSMS, DeclineUserForSendSMS, FaultAKNumber }

	public enum ASYNCH_ACTION { StartDequeue, ResultDequeue, TimeoutResultDequeue }
}
