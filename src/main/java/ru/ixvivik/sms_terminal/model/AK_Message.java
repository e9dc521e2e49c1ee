/*
 * Holds one alarm-panel message as a type, a channel, a panel number, a format code and a sparse
 * map of typed fields, and converts it to and from SMS text. For sending, callers set the type,
 * format and fields and then call PackSMS, which picks a per-command packer that writes either a
 * fixed-width OKO2 string or a short text command. For receiving, UnPackSMS clears the type,
 * format and fields, then tries the literal OK reply, the 34-character OKO2 layout, the v3 text
 * protocol and the v5 text protocol in that order, and stores anything else as an unknown string.
 * The v3 and v5 paths split the body on '-' and ':' and pass the tokens to matcher methods, which
 * set the type and fill fields through shared token parsers.
 */
package ru.ixvivik.sms_terminal.model;

import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Instances are mutable, and each UnPackSMS call overwrites the parsed state in place, so one
 * object can be reused for many bodies. The reset does not touch the channel, the sub-channel or
 * the panel number; only the parsers that read a header assign the panel number.
 */
public class AK_Message {

    /**
     * Stored and returned as set; no packing or unpacking method in this class reads it.
     */
    public enum CHANNEL {
        None,
        Sms,
        Net
    }

    /**
     * Each constant's ordinal is the key under which its value sits in m_Fields, and
     * get_FieldKeyAt returns those ordinals, so inserting or reordering constants changes the keys
     * that callers see. Rele_Group has no typed accessor and is read directly by the relay
     * packers.
     */
    public enum FIELD {
        UnknownString,
        AK_Number,
        User, Password, Channel, SubChannel,
        Number, Class, Code, Part, Part_Group, State_Group, Zone, Rele, Rele_Group, BlockType, Address, SubAddress, Net220V, Accumulator, Extern_Power, Guard_State , Error, ErrorString, Balance,
        SIM_Number
    }

    /**
     * Set by Field_Block from the first token whose prefix is BB, BK or BR, or the escaped
     * alternative of one of these.
     */
    public enum BLOCK_TYPE {
        BaseBlock,      // Base  AK block
        KeypadBlock,    // Keyboard block
        ExpanderBlock   // Extender block
    }

    /**
     * PackSMS produces text only for the CMD_ constants and MSG_OKO2, while the parsers assign
     * MSG_OKO2 and the MSG_ user types. Unknown marks a new message or a body that fit no
     * protocol.
     */
    public enum TYPE {
        Unknown,
        // Коммандные не пользовательские пакеты
        MSG_OKO2,                   // OKO2 command/message
        CMD_Kontrol_Sistemy,        // System control
        CMD_Kontrol_Oknrany,        // Guard control
        CMD_Postanovka_Razdelov,    // Part(s) arm
        CMD_Snjatie_Razdelov,       // Part(s) disarm
        CMD_Rele_Zamknut,           // Relay(s) close
        CMD_Rele_Razomknut,         // Relay(s) open
        CMD_Zapros_Balansa,         // Request balance
        CMD_Zapros_Temperatury,     // Temperatures request
        // Коммандные пользовательские пакеты =============================
        MSG_Pozhar,                 // Fire
        MSG_Vnimanie_Pozhar,        // Consider: Fire
        MSG_Trevoga,                // Alarm
        MSG_Vnimanie_Trevoga,       // Consider: Alarm
        MSG_Vskrytie_Korpusa,       // Violation of unit's body
        MSG_Vyzov_Pozharnykh,       // Call firemen
        MSG_Vyzov_Medpomoschi,      // Call medical aid
        MSG_Vyzov_Politsii,         // Call police
        MSG_Sistema,                // System state
        MSG_Okhrana,                // Guard state
        MSG_Set_220V,				// Mains 220V
        MSG_Postanovka,             // Part(s) armed
        MSG_Snjatie,                // Part(s) disarmed
        MSG_Oshibka,                // Error
        MSG_Balance,				// Balance
        MSG_Temperatures			// Temperatures
    }

    // Содержит значения полей для пакета
    private SparseArray<Object> m_Fields;
    private CHANNEL m_Channel;
    /**
     * Starts at -1 in the constructor and is otherwise only stored and returned.
     */
    private int m_SubChannel;
    /**
     * Written into the OKO2 string as five digits, and taken from the digits of the A or AK header
     * token when a text reply is parsed.
     */
    private int m_AK_Number;
    private TYPE m_Type;
    /**
     * Starts at 0 in the constructor. UnPackSMS sets it to -1 before parsing, and it keeps that
     * value unless a matcher succeeds.
     */
    private int m_Format;

    // Формат пакета. 0 - OKO2, 1 - пользовательский протокол v3, 2 - пользовательский протокол v5, -1 - неизвестный
    public int get_Format() {
        return m_Format;
    }
    /**
     * The packers switch on this value, and a format that a packer has no case for makes PackSMS
     * return null. For example, CMD_Kontrol_Oknrany with format 0 gives null.
     */
    public void  set_Format(int format) {
        m_Format = format;
    }

    /**
     * A new message has format 0, so PackSMS emits OKO2 text unless set_Format changes it. Its
     * type is Unknown, for which PackSMS returns null.
     */
    public AK_Message() {
        m_Channel = CHANNEL.None;
        m_SubChannel = -1;
        m_AK_Number = 0;
        m_Type = TYPE.Unknown;
        m_Format = 0;
        m_Fields = new SparseArray<>();
    }

    public CHANNEL get_Channel() {
        return m_Channel;
    }

    public void set_Channel(CHANNEL channel) {
        this.m_Channel = channel;
    }

    public int get_SubChannel() {
        return m_SubChannel;
    }

    public void set_SubChannel(int sub_channel) {
        this.m_SubChannel = sub_channel;
    }

    public int get_AK_Number() {
        return m_AK_Number;
    }

    public void set_AK_Number(int m_AK_Number) {
        this.m_AK_Number = m_AK_Number;
    }

    public TYPE get_Type() {
        return m_Type;
    }

    public void set_Type(TYPE type) {
        this.m_Type = type;
    }

    public int get_FieldsCount() {
        return m_Fields.size();
    }

    /**
     * Valid indexes run from 0 to get_FieldsCount()-1 in ascending key order, because SparseArray
     * keeps its keys sorted; here that is FIELD declaration order. An index outside that range
     * yields -1 instead of throwing.
     */
    public int get_FieldKeyAt(int id) {
        if(id >= 0 && id < m_Fields.size())
            return m_Fields.keyAt(id);

        return -1;
    }

    /**
     * Out of range it returns a boxed Integer of -1 rather than null.
     */
    public Object get_FieldValueAt(int id) {
        return id >= 0 && id < m_Fields.size() ? m_Fields.valueAt(id) : -1;
    }

    /**
     * Each typed getter casts whatever sits under its key. It returns null when the field is
     * absent and throws ClassCastException if a value of another type was stored under that key.
     * Each setter stores under the matching ordinal, and storing null keeps the key present with a
     * null value, so it still counts in get_FieldsCount.
     */
    public Integer get_Field_User() {
        return (Integer)m_Fields.get(AK_Message.FIELD.User.ordinal());
    }
    public void set_Field_User(Integer User) {
        m_Fields.put(AK_Message.FIELD.User.ordinal(), User);
    }

    public String get_Field_Password() {
        return (String)m_Fields.get(AK_Message.FIELD.Password.ordinal());
    }
    public void set_Field_Password(String password) {
        m_Fields.put(AK_Message.FIELD.Password.ordinal(), password);
    }

    public Integer get_Field_Number() {
        return (Integer)m_Fields.get(AK_Message.FIELD.Number.ordinal());
    }
    public void set_Field_Number(Integer Number) {
        m_Fields.put(AK_Message.FIELD.Number.ordinal(), Number);
    }

    public Integer get_Field_Class() {
        return (Integer)m_Fields.get(AK_Message.FIELD.Class.ordinal());
    }
    public void set_Field_Class(Integer Class) {
        m_Fields.put(AK_Message.FIELD.Class.ordinal(), Class);
    }

    public Integer get_Field_Code() {
        return (Integer)m_Fields.get(AK_Message.FIELD.Code.ordinal());
    }
    public void set_Field_Code(Integer code) {
        m_Fields.put(AK_Message.FIELD.Code.ordinal(), code);
    }

    public Integer get_Field_Part() {
        return (Integer)m_Fields.get(AK_Message.FIELD.Part.ordinal());
    }
    public void set_Field_Part(Integer Part) {
        m_Fields.put(AK_Message.FIELD.Part.ordinal(), Part);
    }

    /**
     * Bit n-1 of the mask stands for part n, as built by Field_PartGroup and read by GetPart and
     * MakePartsGroup. Mask 5 means parts 1 and 3.
     */
    public Long get_Field_PartsGroup() {
        return (Long)m_Fields.get(AK_Message.FIELD.Part_Group.ordinal());
    }
    public void set_Field_PartsGroup(Long Part_mask) {
        m_Fields.put(AK_Message.FIELD.Part_Group.ordinal(), Part_mask);
    }

    /**
     * Uses the same bit layout as the parts mask. A set bit marks a part whose token in an Okhrana
     * reply ended in P or its escaped alternative.
     */
    public Long get_Field_StatesGroup() {
        return (Long)m_Fields.get(AK_Message.FIELD.State_Group.ordinal());
    }
    public void set_Field_StatesGroup(Long State_mask) {
        m_Fields.put(AK_Message.FIELD.State_Group.ordinal(), State_mask);
    }

    public Integer get_Field_Zone() {
        return (Integer)m_Fields.get(AK_Message.FIELD.Zone.ordinal());
    }
    public void set_Field_Zone(Integer Zone) {
        m_Fields.put(AK_Message.FIELD.Zone.ordinal(), Zone);
    }

    public Integer get_Field_Rele() {
        return (Integer)m_Fields.get(AK_Message.FIELD.Rele.ordinal());
    }
    public void set_Field_Rele(Integer Rele) {
        m_Fields.put(AK_Message.FIELD.Rele.ordinal(), Rele);
    }

    /**
     * Filled during unpacking by Field_Block, together with a sub-address when digits follow the
     * block prefix.
     */
    public BLOCK_TYPE get_Field_Blocktype() {
        return (BLOCK_TYPE)m_Fields.get(AK_Message.FIELD.BlockType.ordinal());
    }
    protected void set_Field_Blocktype(BLOCK_TYPE block_type) {
        m_Fields.put(AK_Message.FIELD.BlockType.ordinal(), block_type);
    }

    /**
     * Stored by Field_Block only when the first block-related token is A followed by digits. In
     * that case no block type is stored from the same call.
     */
    public Integer get_Field_Address() {
        return (Integer)m_Fields.get(AK_Message.FIELD.Address.ordinal());
    }
    protected void set_Field_Address(Integer address) {
        m_Fields.put(AK_Message.FIELD.Address.ordinal(), address);
    }

    public Integer get_Field_SubAddress() {
        return (Integer)m_Fields.get(AK_Message.FIELD.SubAddress.ordinal());
    }
    protected void set_Field_SubAddress(Integer sub_address) {
        m_Fields.put(AK_Message.FIELD.SubAddress.ordinal(), sub_address);
    }

    /**
     * Written by Field_Net220State from an S token in a system report, and by
     * Field_Net220OnceState from the single state token of a 220V report.
     */
    public Boolean get_Field_Net220V() {
        return (Boolean)m_Fields.get(AK_Message.FIELD.Net220V.ordinal());
    }
    protected void set_Field_Net220V(Boolean _state) {
        m_Fields.put(AK_Message.FIELD.Net220V.ordinal(), _state);
    }

    public Boolean get_Field_Accumulator() {
        return (Boolean)m_Fields.get(AK_Message.FIELD.Accumulator.ordinal());
    }
    protected void set_Field_Accumulator(Boolean _state) {
        m_Fields.put(AK_Message.FIELD.Accumulator.ordinal(), _state);
    }

    public Boolean get_Field_ExternPower() {
        return (Boolean)m_Fields.get(AK_Message.FIELD.Extern_Power.ordinal());
    }
    protected void set_Field_ExternPower(Boolean _state) {
        m_Fields.put(AK_Message.FIELD.Extern_Power.ordinal(), _state);
    }

    public Boolean get_Field_GuardState() {
        return (Boolean)m_Fields.get(AK_Message.FIELD.Guard_State.ordinal());
    }
    protected void set_Field_GuardState(Boolean _state) {
        m_Fields.put(AK_Message.FIELD.Guard_State.ordinal(), _state);
    }

    /**
     * Comes from the N token of a system report, while Oshibka replies store their code as text in
     * the error string instead.
     */
    public Integer get_Field_ErrorNumber() {
        return (Integer)m_Fields.get(AK_Message.FIELD.Error.ordinal());
    }
    protected void set_Field_ErrorNumber(Integer error) {
        m_Fields.put(AK_Message.FIELD.Error.ordinal(), error);
    }

    /**
     * Holds the text of an Oshibka reply, or "OK" when the whole body was the literal OK reply.
     */
    public String get_Field_ErrorString() {
        return (String)m_Fields.get(AK_Message.FIELD.ErrorString.ordinal());
    }
    protected void set_Field_ErrorString(String errorstr) {
        m_Fields.put(AK_Message.FIELD.ErrorString.ordinal(), errorstr);
    }

    /**
     * Written only by FieldGroup_Balance_v5, which puts the value into m_Fields directly.
     */
    public String get_Field_Balance() {
        return (String)m_Fields.get(AK_Message.FIELD.Balance.ordinal());
    }

    /**
     * Holds the whole body when no protocol matched, or when a number inside it could not be
     * parsed.
     */
    public String get_Field_UnknownString() {
        return (String)m_Fields.get(AK_Message.FIELD.UnknownString.ordinal());
    }

    protected void set_Field_UnknownString(String _raw_str) {
        m_Fields.put(AK_Message.FIELD.UnknownString.ordinal(), _raw_str);
    }

    /**
     * Read only by PackSMS_Zapros_Balansa, which appends it after a space.
     */
    public Byte get_Field_SIM_Number() {
        return (Byte)m_Fields.get(AK_Message.FIELD.SIM_Number.ordinal());
    }

    public void set_Field_SIM_Number(Byte sim_numb) {
        m_Fields.put(AK_Message.FIELD.SIM_Number.ordinal(), sim_numb);
    }

    // Упаковка данных в строку
    public String PackSMS() {
        // Returns null for any type outside this chain, such as MSG_Pozhar. It also returns null
        // when the chosen packer has no case for m_Format. The result depends on m_Format, the
        // fields, the password and the panel number, so set all of these before calling.
        return (m_Type == TYPE.CMD_Kontrol_Sistemy)         ? PackSMS_Kontrol_Sistemy() :
               (m_Type == TYPE.CMD_Kontrol_Oknrany)         ? PackSMS_Kontrol_Oknrany() :
               (m_Type == TYPE.CMD_Postanovka_Razdelov)     ? PackSMS_Postanovka_Razdelov() :
               (m_Type == TYPE.CMD_Snjatie_Razdelov)        ? PackSMS_Snjatie_Razdelov() :
               (m_Type == TYPE.CMD_Rele_Zamknut)            ? PackSMS_Rele_Zamknut() :
               (m_Type == TYPE.CMD_Rele_Razomknut)          ? PackSMS_Rele_Razomknut() :
               (m_Type == TYPE.CMD_Zapros_Balansa)          ? PackSMS_Zapros_Balansa() :
               (m_Type == TYPE.CMD_Zapros_Temperatury)      ? PackSMS_Zapros_Temperatury() :
               (m_Type == TYPE.MSG_OKO2)                    ? PackSMS_OKO2() : null;
    }

    // Распаковка данных из строки
    public boolean UnPackSMS(String body) {
        // Returns false only for a null or empty body. Any other body is classified, at worst as
        // an unknown string, and the method returns true.
        boolean result = false;
        // Сбросим данные сообщения
        m_Type = TYPE.Unknown;
        m_Format = -1;
        // Clearing here keeps fields from a previous body out of the new result. The channel,
        // sub-channel and panel number are not reset.
        m_Fields.clear();

        if(body != null && body.length() != 0) {
            try {
                // Проверим на стандартную строку и OKO2
                if(UnPackSMS_StandartString(body) || UnPackSMS_OKO2(body)) {
                    ;
                } else {
                    // Разобьем строку на словарные строки для спейсового формата.
                    ArrayList<String> _arr_str = DivideForSubstrings(body, "-:");
                    // v3 is tried before v5. The v3 header is A followed only by digits, and the
                    // v5 header starts with AK, so a body can fit at most one of the two.
                    if(UnPackSMS_UserProtocol_v3(_arr_str, body)) {
                        ;
                    } else if(UnPackSMS_UserProtocol_v5(_arr_str, body)) {
                        ;
                    } else {
                        // Любая другая строка
                        UnPackSMS_UnknownString(body);
                    }
                }
            } catch (NumberFormatException e) {
                // Числовое поле вне допустимого диапазона - считаем строку неизвестной
                m_Fields.clear();
                // Any NumberFormatException discards the partly filled fields and keeps the whole
                // body as an unknown string. An example is a state digit of 200 through
                // Byte.valueOf.
                UnPackSMS_UnknownString(body);
            }
            result = true;
        }

        return result;
    }

    // Подбор формат по версии протокола
    private void set_Format_By_UserProtocol(int _protocol) {
        // Maps the protocol version to a format code: 0 gives 0, 3 gives 1, 5 gives 2, and any
        // other value gives -1.
        switch (_protocol) {
            case 0:  set_Format(0); break;
            case 3:  set_Format(1); break;
            case 5:  set_Format(2); break;
            default: set_Format(-1);
        }
    }

    // Упаковка сообщения контроля системы
    private String PackSMS_Kontrol_Sistemy() {
        // Format 0 sends the OKO2 string with class 8, code 1 and zeros for part and zone. Formats
        // 1 and 2 send fixed text, and any other format yields null.
        String body = null;
        switch (m_Format) {
            case 0: // OKO2
                body = MakeSMS_OKO2(0x008, 1, 0, 0);
                break;
            case 1: // УВ/УС/УсК. Версия пакета команды 3
                body = "1:KS";
                break;
            case 2: // УВ/УС/УсК. Версия пакета команды 5
                body = "KS";
                break;
        }
        return body;
    }

    // Упаковка сообщения контроля охраны
    private String PackSMS_Kontrol_Oknrany() {
        // There is no OKO2 case, so format 0 yields null here.
        String body = null;
        switch (m_Format) {
            case 1: // УВ/УС/УсК. Версия пакета команды 3
                body = "1:KO";
                break;
            case 2: // УВ/УС/УсК. Версия пакета команды 5
                body = "KO";
                break;
        }
        return body;
    }

    // Упаковка сообщения постановки под охрану
    private String PackSMS_Postanovka_Razdelov() {
        String body = null;
        // The single part, the part mask and the user are read before the switch, and any of them
        // may be null.
        Integer _part = get_Field_Part();
        Long    _part_mask = get_Field_PartsGroup();
        Integer _user = get_Field_User();

        switch (m_Format) {
            case 0: // OKO2
                // In OKO2 a single part takes priority, and the mask is used only when no part is
                // set. GetPart turns the mask into a part number only if exactly one bit is set,
                // otherwise 0. For example, mask 4 gives part 3 and mask 6 gives 0.
                if(_part_mask != null && _part_mask != 0 && _part == null) {
                    _part = GetPart(_part_mask);
                }
                if(_part == null) {
                    _part = 0;
                }
                if(_user == null) {
                    _user = 0;
                }
                // The user number goes into the last three-digit slot of the OKO2 string, the slot
                // where PackSMS_OKO2 puts the zone.
                body = MakeSMS_OKO2(0x008, 2, _part, _user);
                break;
            case 1: // УВ/УС/УсК. Версия пакета команды 3
                // In the text formats the mask takes priority over the single part. Mask 5 gives
                // '1:PR(1,3)', part 2 alone gives '1:PR(2)', and with neither set, or both zero,
                // the result is '1:PR(*)'.
                if(_part_mask != null && _part_mask != 0) {
                    body = "1:PR(" + MakePartsGroup(_part_mask) + ")";
                } else if(_part != null && _part != 0) {
                    body = "1:PR(" + Integer.toString(_part) + ")";
                } else {
                    body = "1:PR(*)";    // все разделы под охрану
                }
                break;
            case 2: // УВ/УС/УсК. Версия пакета команды 5
                // Mask 5 gives 'PR 1,3', part 2 alone gives 'PR 2', and with no part the result is
                // 'PG'.
                if(_part_mask != null && _part_mask != 0) {
                    body = "PR " + MakePartsGroup(_part_mask);
                } else if(_part != null && _part != 0) {
                    body = "PR " + Integer.toString(_part);
                } else {
                    body = "PG";    // всё под охрану
                }
                break;
        }

        return body;
    }

    // Упаковка сообщения снятия с охраны
    private String PackSMS_Snjatie_Razdelov() {
        // Follows the same rules as PackSMS_Postanovka_Razdelov, but with OKO2 code 3 and the SR
        // and SG command words.
        String body = null;
        Integer _part = get_Field_Part();
        Long    _part_mask = get_Field_PartsGroup();
        Integer _user = get_Field_User();

        switch (m_Format) {
            case 0: // OKO2
                if(_part_mask != null && _part_mask != 0 && _part == null) {
                    _part = GetPart(_part_mask);
                }

                if(_part == null) {
                    _part = 0;
                }
                if(_user == null) {
                    _user = 0;
                }
                body = MakeSMS_OKO2(0x008, 3, _part, _user);
                break;
            case 1: // УВ/УС/УсК. Версия пакета команды 3
                if(_part_mask != null && _part_mask != 0) {
                    body = "1:SR(" + MakePartsGroup(_part_mask) + ")";
                } else if(_part != null && _part != 0) {
                    body = "1:SR(" + Integer.toString(_part) + ")";
                } else {
                    body = "1:SR(*)";    // все разделы с охраны
                }
                break;
            case 2: // УВ/УС/УсК. Версия пакета команды 5
                if(_part_mask != null && _part_mask != 0) {
                    body = "SR " + MakePartsGroup(_part_mask);
                } else if(_part != null && _part != 0) {
                    body = "SR " + Integer.toString(_part);
                } else {
                    body = "SG";    // всё с охраны
                }
                break;

        }

        return body;
    }

    // Упаковка сообщения закрыть рэле
    private String PackSMS_Rele_Zamknut() {
        String body = null;
        // The relay fields are read straight from m_Fields: the group as a Long and the single
        // relay as an Integer.
        Integer _rele = (Integer)m_Fields.get(FIELD.Rele.ordinal());
        Long    _rele_mask = (Long)m_Fields.get(FIELD.Rele_Group.ordinal());

        switch (m_Format) {
            case 0: // OKO2
                // As with parts, a mask resolves to one relay only when a single bit is set. The
                // relay number is passed in the zone slot.
                if(_rele_mask != null && _rele_mask != 0 && _rele == null) {
                    _rele = GetPart(_rele_mask);
                }
                body = MakeSMS_OKO2(0x008, 11, 0, _rele);
                break;
            // There is no v3 case. In the v5 branch, when neither the mask nor the relay is
            // non-zero, body stays null.
            case 2: // УВ/УС/УсК. Версия пакета команды 5
                if(_rele_mask != null && _rele_mask != 0) {
                    body = "RZ " + MakePartsGroup(_rele_mask);
                } else if(_rele != null && _rele != 0) {
                    body = "RZ " + Integer.toString(_rele);
                }
                break;
        }

        return body;
    }

    // Упаковка сообщения открыть рэле
    private String PackSMS_Rele_Razomknut() {
        // Follows the same rules as PackSMS_Rele_Zamknut, with OKO2 code 12 and the RR command
        // word.
        String body = null;
        Integer _rele = (Integer)m_Fields.get(FIELD.Rele.ordinal());
        Long    _rele_mask = (Long)m_Fields.get(FIELD.Rele_Group.ordinal());

        switch (m_Format) {
            case 0: // OKO2
                if(_rele_mask != null && _rele_mask != 0 && _rele == null) {
                    _rele = GetPart(_rele_mask);
                }
                body = MakeSMS_OKO2(0x008, 12, 0, _rele);
                break;
            case 2: // УВ/УС/УсК. Версия пакета команды 5
                if(_rele_mask != null && _rele_mask != 0) {
                    body = "RR " + MakePartsGroup(_rele_mask);
                } else if(_rele != null && _rele != 0) {
                    body = "RR " + Integer.toString(_rele);
                }
                break;
        }

        return body;
    }

    // Упаковка сообщения запроса баланса
    private String PackSMS_Zapros_Balansa() {
        String body = null;
        Byte   sim_number = get_Field_SIM_Number();

        // Only format 2 is handled. SIM number 2 gives 'ZB 2', and no SIM number gives 'ZB'.
        switch (m_Format) {
            case 2: // УВ/УС/УсК. Версия пакета команды 5
                body = "ZB";
                if(sim_number != null) {
                    body += (" " + sim_number.toString());
                }
                break;
        }

        return body;
    }

    // Упаковка сообщения запроса температуры
    private String PackSMS_Zapros_Temperatury() {
        String body = null;

        // Only format 2 yields text; every other format gives null.
        switch (m_Format) {
            case 2: // УВ/УС/УсК. Версия пакета команды 5
                body = "ZT";
                break;
        }

        return body;
    }

    // Упаковка сообщения OKO2
    private String PackSMS_OKO2() {
        // Each absent field counts as 0. A message with only Class 8 and Code 1 set therefore
        // packs with part 000 and zone 000.
        int _class = 0;
        int _code = 0;
        int _part = 0;
        int _zone = 0;
        Integer _fld;

        _fld = get_Field_Class();
        if (_fld != null) _class = _fld;
        _fld = get_Field_Code();
        if (_fld != null) _code = _fld;
        _fld = get_Field_Part();
        if (_fld != null) _part = _fld;
        _fld = get_Field_Zone();
        if (_fld != null) _zone = _fld;

        return MakeSMS_OKO2(_class, _code, _part, _zone);
    }

    /**
     * Password '1234', panel 7, class 8, code 2, part 3 and zone 0 give
     * '2:001234-00007-008-002-003-000'. Each width in the format strings is a minimum, so a longer
     * password or a wider number is printed whole.
     */
    private String MakeSMS_OKO2(int _class, int _code, int _part, int _zone) {
        String _password;
        _password = get_Field_Password();
        if(_password == null) {
            _password = "000000";
        }

        // Пароль - строка, дополняем нулями слева до 6 символов
        return "2:" + String.format("%6s", _password).replace(' ', '0') + "-" +
                      String.format("%05d", m_AK_Number) + "-" +
                      String.format("%03d", _class) + "-" +
                      String.format("%03d", _code) +"-" +
                      String.format("%03d", _part) + "-" +
                      String.format("%03d", _zone);
    }

    // Распаковка сообщения в неизвестную строку
    private void UnPackSMS_UnknownString(String body) {
        // m_Type may already have been set by a matcher that threw midway, so the type and format
        // are reset here rather than relying on the reset in UnPackSMS.
        m_Type = TYPE.Unknown;
        m_Format = -1;
        set_Field_UnknownString(body);
    }

    // Распаковка стандартного ответа "OK"
    // Если строка - ответ OK, то распакуем его как сообщение об ошибке со строкой "OK"
    private boolean UnPackSMS_StandartString(String body) {
        // Compares the whole body, ignoring case, with 'OK' or the escaped alternative. A match is
        // stored as an error message with the text 'OK' and v5 format code 2.
        boolean result = false;

        if (body.equalsIgnoreCase("OK") || body.equalsIgnoreCase("\u041e\u041a")) {
            m_Type = TYPE.MSG_Oshibka;
            set_Format_By_UserProtocol(5);
            set_Field_ErrorString("OK");
            result = true;
        }

        return result;
    }

    // Если строка имеет пакет OKO2 то распакуем его в поля AK_Message
    private boolean UnPackSMS_OKO2(String _msg_str) {
        boolean result = false;

        // The layout is '2:' followed by seven all-digit groups of 6, 5, 3, 3, 3, 3 and 3
        // characters joined by '-', 34 characters in all. The conditions test every group's digits
        // and every dash position. For example, '2:123456-00001-002-003-004-005-006' gives
        // password 123456, panel 1, number 2, class 3, code 4, part 5 and zone 6.
        if(_msg_str.length() == 34 && _msg_str.startsWith("2:")) {
            if(IsNumber(_msg_str, 2,8) && _msg_str.charAt(8) == '-' &&
               IsNumber(_msg_str, 9,14) && _msg_str.charAt(14) == '-' &&
               IsNumber(_msg_str, 15,18) && _msg_str.charAt(18) == '-' &&
               IsNumber(_msg_str, 19,22) && _msg_str.charAt(22) == '-' &&
               IsNumber(_msg_str, 23,26) && _msg_str.charAt(26) == '-' &&
               IsNumber(_msg_str, 27,30) && _msg_str.charAt(30) == '-' &&
               IsNumber(_msg_str, 31,34)) {
                // The password stays a string so its leading zeros survive. The other groups
                // become numbers, so '002' becomes 2.
                String _password = _msg_str.substring(2,8);
                String _str_ak_numb = _msg_str.substring(9,14);
                String _str_numb = _msg_str.substring(15,18);
                String _str_class = _msg_str.substring(19,22);
                String _str_code = _msg_str.substring(23,26);
                String _str_part = _msg_str.substring(27,30);
                String _str_zone = _msg_str.substring(31,34);

                m_Type = TYPE.MSG_OKO2;
                set_Format_By_UserProtocol(0);
                // IsNumber has already checked the digits and no converted group is longer than
                // five characters, so these conversions fit in an int and do not throw.
                m_AK_Number = Integer.valueOf(_str_ak_numb);
                Integer _num = Integer.valueOf(_str_numb);
                Integer _class = Integer.valueOf(_str_class);
                Integer _code = Integer.valueOf(_str_code);
                Integer _part = Integer.valueOf(_str_part);
                Integer _zone = Integer.valueOf(_str_zone);

                // The type and format are set either way. The raw values are stored as separate
                // fields only when ConvertOKO2_to_User returns false.
                if(!ConvertOKO2_to_User(_class,_code,_part,_zone)) {
                    set_Field_Password(_password);
                    set_Field_Number(_num);
                    set_Field_Class(_class);
                    set_Field_Code(_code);
                    set_Field_Part(_part);
                    set_Field_Zone(_zone);
                }

                result = true;
            }
        }

        return result;
    }

    // Конвертировать данные из OKO2 в структуру AK_Message
    private boolean ConvertOKO2_to_User(int _class, int _code, int _part, int _zone) {

        return false;
    }

    // УВ/УС: Если строка имеет пакет протокола пользователя v3 то распакуем его в поля AK_Message
    private boolean UnPackSMS_UserProtocol_v3(ArrayList<String> _arr_str, String full_str) {
        boolean result = false;

        // Needs at least three tokens and a first token of 'A' followed by one or more digits. For
        // 'A10' the panel number 10 is assigned before any group is tried.
        if(_arr_str != null && _arr_str.size() >= 3) {
            String _fld = _arr_str.get(0);
            if (_fld.startsWith("A") && IsNumber(_fld,1)) {
                m_AK_Number = Integer.valueOf(_fld.substring(1));

                // Groups are tried in this order and the first match wins. Each group compares
                // token 1 with its own action word, and the words differ, so at most one can
                // match.
                if( FieldGroup_Pojar_v3(_arr_str) ||
                    FieldGroup_Vnimanie_Pojar_v3(_arr_str) ||
                    FieldGroup_Trevoga_v3(_arr_str) ||
                    FieldGroup_Vskrytie_Korpusa_v3(_arr_str) ||

                    FieldGroup_Vyzov_Pozharnykh_v3(_arr_str) ||
                    FieldGroup_Vyzov_Medpomoschi_v3(_arr_str) ||
                    FieldGroup_Vyzov_Politsii_v3(_arr_str) ||

                    FieldGroup_Sistema_v3(_arr_str) ||
                    FieldGroup_Okhrana_v3(_arr_str) ||
                    FieldGroup_Set_220V_v3(_arr_str) ||

                    FieldGroup_Postanovka_v3(_arr_str) ||
                    FieldGroup_Snjatie_v3(_arr_str) ||

                    FieldGroup_Oshibka_v3(_arr_str)) {
                    // The format is set only after a group has matched. Otherwise it stays -1 and
                    // v5 is tried next.
                    set_Format_By_UserProtocol(3);
                    result = true;
                }
            }
        }

        return result;
    }

    // FieldGroup_Pojar_v3
    private boolean FieldGroup_Pojar_v3(ArrayList<String> _arr_str) {
        boolean result = false;

        // Exactly four tokens: the header, the word, then part and zone in either order, since
        // Field_Part and Field_Zone scan every token from index 2. 'A1:Pozhar:R2:Z5' gives part 2
        // and zone 5. A missing R or Z token leaves that field unset, but the message still
        // matches.
        if(_arr_str.size() == 4) {
            if (_arr_str.get(1).equals("Pozhar")) {
                // <A1:>Pozhar<:R1><:Z1>
                m_Type = TYPE.MSG_Pozhar;
                Field_Part(_arr_str);
                Field_Zone(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Vnimanie_Pojar_v3
    private boolean FieldGroup_Vnimanie_Pojar_v3(ArrayList<String> _arr_str) {
        boolean result = false;

        // Same shape and parsing as FieldGroup_Pojar_v3. The underscore in the word survives
        // because the tokenizer splits only on '-' and ':'.
        if(_arr_str.size() == 4) {
            if (_arr_str.get(1).equals("Vnimanie_Pozhar")) {
                // <A1:>Vnimanie_Pozhar<:R1><:Z1>
                m_Type = TYPE.MSG_Vnimanie_Pozhar;
                Field_Part(_arr_str);
                Field_Zone(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Trevoga_v3
    private boolean FieldGroup_Trevoga_v3(ArrayList<String> _arr_str) {
        boolean result = false;

        // Same shape and parsing as FieldGroup_Pojar_v3, for the Trevoga word.
        if(_arr_str.size() == 4) {
            if (_arr_str.get(1).equals("Trevoga")) {
                // <A1:>Trevoga<:R1><:Z1>
                m_Type = TYPE.MSG_Trevoga;
                Field_Part(_arr_str);
                Field_Zone(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Vskrytie_Korpusa_v3
    private boolean FieldGroup_Vskrytie_Korpusa_v3(ArrayList<String> _arr_str) {
        boolean result = false;

        // Exactly three tokens, with the third read by Field_Block. 'A1:Vskrytie_Korpusa:BB2'
        // gives a base block with sub-address 2.
        if(_arr_str.size() == 3) {
            if (_arr_str.get(1).equals("Vskrytie_Korpusa")) {
                // <A1:>Vskrytie_Korpusa<:BB><<ADR>>
                m_Type = TYPE.MSG_Vskrytie_Korpusa;
                Field_Block(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Vyzov_Pozharnykh_v3
    private boolean FieldGroup_Vyzov_Pozharnykh_v3(ArrayList<String> _arr_str) {
        boolean result = false;

        // Exactly three tokens. Field_User takes the digits after an N or P prefix, so 'N4' gives
        // user 4.
        if(_arr_str.size() == 3) {
            if (_arr_str.get(1).equals("Vyzov_Pozharnykh")) {
                // <A1:>Vyzov_Pozharnykh<:N><<USER>>
                m_Type = TYPE.MSG_Vyzov_Pozharnykh;
                Field_User(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Vyzov_Medpomoschi_v3
    private boolean FieldGroup_Vyzov_Medpomoschi_v3(ArrayList<String> _arr_str) {
        boolean result = false;

        // Same shape as FieldGroup_Vyzov_Pozharnykh_v3, with a single user token.
        if(_arr_str.size() == 3) {
            if (_arr_str.get(1).equals("Vyzov_Medpomoschi")) {
                // <A1:>Vyzov_Medpomoschi<:N><<USER>>
                m_Type = TYPE.MSG_Vyzov_Medpomoschi;
                Field_User(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Vyzov_Politsii_v3
    private boolean FieldGroup_Vyzov_Politsii_v3(ArrayList<String> _arr_str) {
        boolean result = false;

        // Same shape as FieldGroup_Vyzov_Pozharnykh_v3, with a single user token.
        if(_arr_str.size() == 3) {
            if (_arr_str.get(1).equals("Vyzov_Politsii")) {
                // <A1:>Vyzov_Politsii<:N><<USER>>
                m_Type = TYPE.MSG_Vyzov_Politsii;
                Field_User(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Sistema_v3
    private boolean FieldGroup_Sistema_v3(ArrayList<String> _arr_str) {
        boolean result = false;

        // Seven tokens: the header, the word and five state tokens, each found by prefix in any
        // order. 'A1:Sistema:O1:S1:P0:V1:N3' gives guard on, 220V on, accumulator off, external
        // power on and error 3. Field_User would also accept the P token, but it does not run
        // here.
        if(_arr_str.size() == 7) {
            if (_arr_str.get(1).equals("Sistema")) {
                // <A1:>Sistema<:O1><:S1><:P1><:V1><:N1>
                m_Type = TYPE.MSG_Sistema;
                Field_GuardState(_arr_str);
                Field_Net220State(_arr_str);
                Field_AccumState(_arr_str);
                Field_ExtPowerState(_arr_str);
                Field_ErrorN(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Okhrana_v3
    private boolean FieldGroup_Okhrana_v3(ArrayList<String> _arr_str) {
        boolean result = false;

        // Three tokens, the last being the part list such as 'R(1P,2S)', which is parsed by
        // Field_PartStateGroup.
        if(_arr_str.size() == 3) {
            if (_arr_str.get(1).equals("Okhrana")) {
                // <A1:>Okhrana<:R(<№Раздела>[<Признак снятия>])...............>
                m_Type = TYPE.MSG_Okhrana;
                Field_PartStateGroup(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Set_220V_v3
    private boolean FieldGroup_Set_220V_v3(ArrayList<String> _arr_str) {
        boolean result = false;

        if(_arr_str.size() == 3) {
            // Three tokens. The word must equal this literal exactly, escaped character included,
            // and the state token is read by Field_Net220OnceState.
            if (_arr_str.get(1).equals("Set\u2019_220V")) {
                // <A1:>Set’_220V<:состояние сети>
                m_Type = TYPE.MSG_Set_220V;
                Field_Net220OnceState(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Postanovka_v3
    private boolean FieldGroup_Postanovka_v3(ArrayList<String> _arr_str) {
        boolean result = false;

        // Four tokens: a user token such as N3 and a part list such as R(1,2), which give user 3
        // and mask 3.
        if(_arr_str.size() == 4) {
            if (_arr_str.get(1).equals("Postanovka")) {
                // <A1:>Postanovka<:N<Номер пользователя>><:R(<Раздел>[,...])>
                m_Type = TYPE.MSG_Postanovka;
                Field_User(_arr_str);
                Field_PartGroup(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Snjatie_v3
    private boolean FieldGroup_Snjatie_v3(ArrayList<String> _arr_str) {
        boolean result = false;

        // Same layout and parsers as FieldGroup_Postanovka_v3.
        if(_arr_str.size() == 4) {
            if (_arr_str.get(1).equals("Snjatie")) {
                // <A1:>Snjatie<:N<Номер пользователя>><:R(<Раздел>[,...])>
                m_Type = TYPE.MSG_Snjatie;
                Field_User(_arr_str);
                Field_PartGroup(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Oshibka_v3
    private boolean FieldGroup_Oshibka_v3(ArrayList<String> _arr_str) {
        boolean result = false;

        // Accepts three or more tokens but reads only token 2, so error text after a further '-'
        // or ':' is not kept. The result of Field_Error is ignored, so a one-character token still
        // makes the message match, with no error string stored.
        if(_arr_str.size() >= 3) {
            if (_arr_str.get(1).equals("Oshibka")) {
                // <A1:>Oshibka<:N<Номер ошибки>>
                // <A1:>Oshibka<:"Текст ошибки">
                m_Type = TYPE.MSG_Oshibka;
                Field_Error(_arr_str.get(2));
                result = true;
            }
        }

        return result;
    }



    // УВ/УС/УсК v5: Если строка имеет пакет протокола пользователя v5 то распакуем его в поля AK_Message
    private boolean UnPackSMS_UserProtocol_v5(ArrayList<String> _arr_str, String full_str) {
        boolean result = false;

        // Follows the same flow as the v3 parser. Here the header is AK or its escaped alternative
        // followed by digits, action words are accepted in several spellings, and the balance
        // group also receives the raw body.
        if(_arr_str != null && _arr_str.size() >= 3) {
            // <AKX:>Действие<:R(<Раздел>[,...])>
            // <AKX:>Действие<:R(<Раздел>[*];[Раздел]...)>
            String _fld = _arr_str.get(0);
            if ((_fld.startsWith("AK") || _fld.startsWith("\u0410\u041a")) && IsNumber(_fld,2)) {
                m_AK_Number = Integer.valueOf(_fld.substring(2));

                // Logs the token count and every token at debug level for each body whose header
                // fits, whether or not a group then matches.
                Log.d("AK_Message_UnPackSMS_UserProt_v5","begin size="+String.valueOf(_arr_str.size()));
                for(String s : _arr_str) {
                    Log.d("AK_Message_UnPackSMS_UserProt_v5",s);
                }

                // Groups are tried in this order and the first one whose word set contains token 1
                // wins.
                if( FieldGroup_Pojar_v5(_arr_str) ||
                    FieldGroup_Vnimanie_Pojar_v5(_arr_str) ||
                    FieldGroup_Trevoga_v5(_arr_str) ||
                    FieldGroup_Vnimanie_Trevoga_v5(_arr_str) ||
                    FieldGroup_Vskrytie_Korpusa_v5(_arr_str) ||

                    FieldGroup_Vyzov_Pozharnykh_v5(_arr_str) ||
                    FieldGroup_Vyzov_Medpomoschi_v5(_arr_str) ||
                    FieldGroup_Vyzov_Politsii_v5(_arr_str) ||

                    FieldGroup_Sistema_v5(_arr_str) ||
                    FieldGroup_Okhrana_v5(_arr_str) ||
                    FieldGroup_Set_220V_v5(_arr_str) ||

                    FieldGroup_Postanovka_v5(_arr_str) ||
                    FieldGroup_Snjatie_v5(_arr_str) ||

                    FieldGroup_Oshibka_v5(_arr_str) ||
                    FieldGroup_Balance_v5(_arr_str, full_str)) {
                    // As in v3, the format is set only on a match, and otherwise stays -1 so that
                    // the body falls through to the unknown string.
                    set_Format_By_UserProtocol(5);
                    result = true;
                    Log.d("AK_Message_UnPackSMS_UserProt_v5","good");
                }
            }
        }

        if (result == false) Log.d("AK_Message_UnPackSMS_UserProt_v5","bad");
        return result;
    }

    private boolean FieldGroup_Pojar_v5(ArrayList<String> _arr_str) {
        boolean result = false;

        // Four or more tokens, so optional block tokens may follow. 'AK100:Pozhar:R1:Z2:BR5' gives
        // part 1, zone 2 and an expander block with sub-address 5. Token 1 is compared exactly,
        // case included.
        if(_arr_str.size() >= 4) {
            if (_arr_str.get(1).equals("Pozhar") || _arr_str.get(1).equals("Pojar") || _arr_str.get(1).equals("\u041f\u043e\u0436\u0430\u0440")) {
                // <AK100:>Пожар<:R1><:Z1><:BR5><<ADR>><:BB1><<ADR>><:BK2><<ADR>>
                m_Type = TYPE.MSG_Pozhar;
                Field_Part(_arr_str);
                Field_Zone(_arr_str);
                Field_Block(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Vnimanie_Pojar_v5
    private boolean FieldGroup_Vnimanie_Pojar_v5(ArrayList<String> _arr_str) {
        boolean result = false;

        // Same parsing as FieldGroup_Pojar_v5, but the word is compared ignoring case. The space
        // inside the word survives tokenizing.
        if(_arr_str.size() >= 4) {
            if (_arr_str.get(1).equalsIgnoreCase("Vnimanie pozhar") || _arr_str.get(1).equalsIgnoreCase("Vnimanie pojar") || _arr_str.get(1).equalsIgnoreCase("\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435 \u043f\u043e\u0436\u0430\u0440")) {
                // <AKX:>Внимание пожар<:R1><:Z1><:BB1><<ADR>>
                m_Type = TYPE.MSG_Vnimanie_Pozhar;
                Field_Part(_arr_str);
                Field_Zone(_arr_str);
                Field_Block(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Trevoga_v5
    private boolean FieldGroup_Trevoga_v5(ArrayList<String> _arr_str) {
        boolean result = false;

        // Besides part, zone and block, it looks for a user token. Field_User accepts a P prefix
        // as well as N, so the token P2 gives user 2.
        if(_arr_str.size() >= 4) {
            if (_arr_str.get(1).equals("Trevoga") || _arr_str.get(1).equals("\u0422\u0440\u0435\u0432\u043e\u0433\u0430")) {
                // <AKX:>Тревога<:R1><:Z1>	<:BB1><<ADR>><:BK2><<ADR>><:BR5><<ADR>>
                m_Type = TYPE.MSG_Trevoga;
                Field_Part(_arr_str);
                Field_Zone(_arr_str);
                Field_User(_arr_str);
                Field_Block(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Vnimanie_Trevoga_v5
    private boolean FieldGroup_Vnimanie_Trevoga_v5(ArrayList<String> _arr_str) {
        boolean result = false;

        // Same parsing as FieldGroup_Trevoga_v5 for the attention variant, with the word compared
        // case-sensitively.
        if(_arr_str.size() >= 4) {
            if (_arr_str.get(1).equals("Vnimanie trevoga") || _arr_str.get(1).equals("\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435 \u0442\u0440\u0435\u0432\u043e\u0433\u0430")) {
                // <AKX:>Внимание тревога<:R1><:Z1><:BB1><<ADR>><:BK2><<ADR>><:BR5><<ADR>>
                m_Type = TYPE.MSG_Vnimanie_Trevoga;
                Field_Part(_arr_str);
                Field_Zone(_arr_str);
                Field_User(_arr_str);
                Field_Block(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Vskrytie_Korpusa_v5
    private boolean FieldGroup_Vskrytie_Korpusa_v5(ArrayList<String> _arr_str) {
        boolean result = false;

        // Exactly three tokens, so only one block token such as BB1 or one address token such as
        // A3, read by Field_Block.
        if(_arr_str.size() == 3) {
            if (_arr_str.get(1).equalsIgnoreCase("Vskrytie korpusa") || _arr_str.get(1).equalsIgnoreCase("\u0412\u0441\u043a\u0440\u044b\u0442\u0438\u0435 \u043a\u043e\u0440\u043f\u0443\u0441\u0430")) {
                // <AKX:>Вскрытие корпуса<:BB1><<ADR>>
                m_Type = TYPE.MSG_Vskrytie_Korpusa;
                Field_Block(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Vyzov_Pozharnykh_v5
    private boolean FieldGroup_Vyzov_Pozharnykh_v5(ArrayList<String> _arr_str) {
        boolean result = false;

        // Exactly three tokens with a single user token. Any of the listed spellings matches,
        // ignoring case.
        if(_arr_str.size() == 3) {
            if (_arr_str.get(1).equalsIgnoreCase("Vyzov pozharnykh") || _arr_str.get(1).equalsIgnoreCase("Vyzov pojarnyh") || _arr_str.get(1).equalsIgnoreCase("\u0412\u044b\u0437\u043e\u0432 \u043f\u043e\u0436\u0430\u0440\u043d\u044b\u0445")) {
                // <AKX:>Вызов пожарных<:N><<USER>>
                m_Type = TYPE.MSG_Vyzov_Pozharnykh;
                Field_User(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Vyzov_Medpomoschi_v5
    private boolean FieldGroup_Vyzov_Medpomoschi_v5(ArrayList<String> _arr_str) {
        boolean result = false;

        // Exactly three tokens with a single user token, and the word is compared ignoring case.
        if(_arr_str.size() == 3) {
            if (_arr_str.get(1).equalsIgnoreCase("Vyzov medpomoschi") || _arr_str.get(1).equalsIgnoreCase("\u0412\u044b\u0437\u043e\u0432 \u043c\u0435\u0434\u043f\u043e\u043c\u043e\u0449\u0438")) {
                // <AKX:>Вызов медпомощи<:N><<USER>>
                m_Type = TYPE.MSG_Vyzov_Medpomoschi;
                Field_User(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Vyzov_Politsii_v5
    private boolean FieldGroup_Vyzov_Politsii_v5(ArrayList<String> _arr_str) {
        boolean result = false;

        // Exactly three tokens with a single user token. Any of the listed spellings matches,
        // ignoring case.
        if(_arr_str.size() == 3) {
            if (_arr_str.get(1).equalsIgnoreCase("Vyzov politsii") || _arr_str.get(1).equalsIgnoreCase("Vyzov policii") || _arr_str.get(1).equalsIgnoreCase("\u0412\u044b\u0437\u043e\u0432 \u043f\u043e\u043b\u0438\u0446\u0438\u0438")) {
                // <AKX:>Вызов полиции<:N><<USER>>
                m_Type = TYPE.MSG_Vyzov_Politsii;
                Field_User(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Sistema_v5
    private boolean FieldGroup_Sistema_v5(ArrayList<String> _arr_str) {
        boolean result = false;

        // Same seven-token layout and state parsers as FieldGroup_Sistema_v3.
        if(_arr_str.size() == 7) {
            if (_arr_str.get(1).equals("Sistema") || _arr_str.get(1).equals("\u0421\u0438\u0441\u0442\u0435\u043c\u0430")) {
                // <AKX:>Система<:O1><:S1><:P1><:V1><:N1>
                m_Type = TYPE.MSG_Sistema;
                Field_GuardState(_arr_str);
                Field_Net220State(_arr_str);
                Field_AccumState(_arr_str);
                Field_ExtPowerState(_arr_str);
                Field_ErrorN(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Okhrana_v5
    private boolean FieldGroup_Okhrana_v5(ArrayList<String> _arr_str) {
        boolean result = false;

        // Three tokens, with the part list parsed by Field_PartStateGroup, so 'R(3P)' gives part
        // mask 4 and state mask 4.
        if(_arr_str.size() == 3) {
            if (_arr_str.get(1).equals("Okhrana") || _arr_str.get(1).equals("Ohrana") || _arr_str.get(1).equals("\u041e\u0445\u0440\u0430\u043d\u0430")) {
                // <AKX:>Охрана<:R(<№Раздела>[<Признак снятия>])...............>
                m_Type = TYPE.MSG_Okhrana;
                Field_PartStateGroup(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Set_220V_v5
    private boolean FieldGroup_Set_220V_v5(ArrayList<String> _arr_str) {
        boolean result = false;

        // Three tokens, with the word compared ignoring case. The state is read by
        // Field_Net220OnceState: norm gives true, otkl gives false and 0 gives false.
        if(_arr_str.size() == 3) {
            if (_arr_str.get(1).equalsIgnoreCase("Set\u2019 220V") || _arr_str.get(1).equalsIgnoreCase("\u0421\u0435\u0442\u044c 220\u0412")) {
                // <AKX:>Сеть 220В<:состояние сети>
                m_Type = TYPE.MSG_Set_220V;
                Field_Net220OnceState(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Postanovka_v5
    private boolean FieldGroup_Postanovka_v5(ArrayList<String> _arr_str) {
        boolean result = false;

        // Four tokens: a user token and a part list, as in the v3 form.
        if(_arr_str.size() == 4) {
            if (_arr_str.get(1).equals("Postanovka") || _arr_str.get(1).equals("\u041f\u043e\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430")) {
                // <AKX:>Постановка<:N<Номер пользователя>><:R(<Раздел>[,...])>
                m_Type = TYPE.MSG_Postanovka;
                Field_User(_arr_str);
                Field_PartGroup(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Snjatie_v5
    private boolean FieldGroup_Snjatie_v5(ArrayList<String> _arr_str) {
        boolean result = false;

        // Four tokens: a user token and a part list, as in the v3 form.
        if(_arr_str.size() == 4) {
            if (_arr_str.get(1).equals("Snjatie") || _arr_str.get(1).equals("Snyatie") || _arr_str.get(1).equals("\u0421\u043d\u044f\u0442\u0438\u0435")) {
                // <AKX:>Снятие<:N<Номер пользователя>><:R(<Раздел>[,...])>
                m_Type = TYPE.MSG_Snjatie;
                Field_User(_arr_str);
                Field_PartGroup(_arr_str);
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Oshibka_v5
    private boolean FieldGroup_Oshibka_v5(ArrayList<String> _arr_str) {
        boolean result = false;

        // Reads only token 2, like FieldGroup_Oshibka_v3, and ignores the result of Field_Error.
        if(_arr_str.size() >= 3) {
            if (_arr_str.get(1).equals("Oshibka") || _arr_str.get(1).equals("\u041e\u0448\u0438\u0431\u043a\u0430")) {
                // <AKX:>Ошибка<:N<Номер ошибки>>
                // <AKX:>Ошибка<:"Текст ошибки">
                m_Type = TYPE.MSG_Oshibka;
                Field_Error(_arr_str.get(2));
                result = true;
            }
        }

        return result;
    }

    // FieldGroup_Balance_v5
    private boolean FieldGroup_Balance_v5(ArrayList<String> _arr_str, String full_str) {
        boolean result = false;

        // Its own check needs two tokens, but the caller has already required three. A bare
        // 'AK1:Balans' therefore falls through to the unknown string.
        if(_arr_str.size() >= 2) {
            if (_arr_str.get(1).equals("Balans") || _arr_str.get(1).equals("\u0411\u0430\u043b\u0430\u043d\u0441")) {
                // <AKX:>Баланс<:><Текст баланса – цифровая или текстовая информация, переданная
                //                 сотовым оператором в ответ на запрос баланса>
                m_Type = TYPE.MSG_Balance;
                String balance = "";
                if(full_str != null) {
                    // The balance is everything after the ':' that follows the action word, taken
                    // from the raw body, not the tokens, so dashes and colons in the operator's
                    // text survive. With no such colon, or a colon at the end, an empty string is
                    // stored.
                    int start = full_str.indexOf(':', full_str.indexOf(':')+1)+1;
                    int end = full_str.length();
                    // For 'AK1:Balans:12.50 rub' the second colon is at index 10, so start is 11
                    // and the balance stored is '12.50 rub'.
                    if(start > 0 && start < end) {
                        balance = full_str.substring(start,end);
                    }
                    m_Fields.put(AK_Message.FIELD.Balance.ordinal(), balance);
                }
                result = true;
            }
        }

        return result;
    }




    /**
     * Scans from token 2 and takes the first token that is R, or its escaped alternative, followed
     * by one or more digits, so 'R12' gives part 12. When no token fits it returns false and
     * leaves the field unset; the callers here ignore that result.
     */
    private boolean Field_Part(ArrayList<String> _arr_str) {
        for(int i=2; i<_arr_str.size(); i++) {
            String _str = _arr_str.get(i);
            if(_str != null && _str.length() >= 2 &&
              (_str.charAt(0) == 'R' || _str.charAt(0) == '\u0420') && IsNumber(_str,1)) {
                set_Field_Part(Integer.valueOf(_str.substring(1)));
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the first token from index 2 that starts with 'R(' and splits it on '(', ',', ')' and
     * space. Piece 0 is the R, and every later piece must be digits. 'R(1,3)' splits into R, 1 and
     * 3 and sets bits 0 and 2, giving mask 5. A non-numeric piece makes it return false with no
     * mask stored, while 'R()' stores mask 0.
     */
    private boolean Field_PartGroup(ArrayList<String> _arr_str) {
        for(int i=2; i<_arr_str.size(); i++) {
            String _str = _arr_str.get(i);
            if(_str != null && _str.length() >= 3) {
                if(_str.startsWith("R(") || _str.startsWith("\u0420(")) {
                    ArrayList<String> _fld_str = DivideForSubstrings(_str, "(,) ");
                    if (_fld_str != null && _fld_str.size() >= 1) {
                        long _part_mask = 0;

                        for (int _i = 1; _i < _fld_str.size(); _i++) {
                            String _fld = _fld_str.get(_i);
                            if (_fld.length() >= 1 && !IsNumber(_fld)) {
                                return false;
                            }
                            // Part n sets bit n-1. A part number too long for an int throws
                            // NumberFormatException, which UnPackSMS turns into an unknown string.
                            _part_mask |= 1L << (Integer.valueOf(_fld) - 1);
                        }
                        set_Field_PartsGroup(_part_mask);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each piece after the R is digits followed by exactly one marker character. The digits give
     * the part, and a P marker or its escaped alternative also sets that part's bit in the state
     * mask. 'R(1P,2S)' gives part mask 3 and state mask 1. A piece shorter than two characters, or
     * without leading digits, makes it return false with neither mask stored.
     */
    private boolean Field_PartStateGroup(ArrayList<String> _arr_str) {
        for(int i=2; i<_arr_str.size(); i++) {
            String _str = _arr_str.get(i);
            if(_str != null && _str.length() >= 3) {
                if(_str.startsWith("R(") || _str.startsWith("\u0420(")) {
                    ArrayList<String> _fld_str = DivideForSubstrings(_str, "(,) ");
                    if (_fld_str != null && _fld_str.size() >= 1) {
                        long _part_mask = 0;
                        long _state_mask = 0;

                        for (int _i = 1; _i < _fld_str.size(); _i++) {
                            String _fld = _fld_str.get(_i);
                            int _len = _fld.length();
                            if (_len < 2 || !IsNumber(_fld, 0, _len - 1)) {
                                return false;
                            }
                            int _part_idx = Integer.valueOf(_fld.substring(0, _len - 1)) - 1;
                            char _ch = _fld.charAt(_len - 1);
                            _part_mask |= 1L << _part_idx;
                            if(_ch == 'P' || _ch == '\u041f') {
                                _state_mask |= 1L << _part_idx;
                            }
                        }
                        set_Field_PartsGroup(_part_mask);
                        set_Field_StatesGroup(_state_mask);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Takes the first token from index 2 that is Z, or its escaped alternative, followed by
     * digits, so 'Z5' gives zone 5.
     */
    private boolean Field_Zone(ArrayList<String> _arr_str) {
        for(int i=2; i<_arr_str.size(); i++) {
            String _str = _arr_str.get(i);
            if(_str != null && _str.length() >= 2) {
                if( (_str.charAt(0) == 'Z'|| _str.charAt(0) == '\u0417') && IsNumber(_str,1)) {
                    set_Field_Zone(Integer.valueOf(_str.substring(1)));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Accepts N or P, in Latin or escaped form, followed by digits. The first such token wins, so
     * with both N2 and P3 present the earlier token is stored.
     */
    private boolean Field_User(ArrayList<String> _arr_str) {
        for(int i=2; i<_arr_str.size(); i++) {
            String _str = _arr_str.get(i);
            if(_str != null && _str.length() >= 2) {
                if( (_str.charAt(0) == 'N' || _str.charAt(0) == '\u041d' ||
                    _str.charAt(0) == 'P' || _str.charAt(0) == '\u041f') && IsNumber(_str,1)) {
                    set_Field_User(Integer.valueOf(_str.substring(1)));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The digits after O are parsed as a Byte, and any non-zero value means true: 'O0' gives false
     * and 'O1' gives true.
     */
    private boolean Field_GuardState(ArrayList<String> _arr_str) {
        for(int i=2; i<_arr_str.size(); i++) {
            String _str = _arr_str.get(i);
            if(_str != null && _str.length() >= 2) {
                if( (_str.charAt(0) == 'O' || _str.charAt(0) == '\u041e') && IsNumber(_str,1)) {
                    Byte _bin_st = Byte.valueOf(_str.substring(1));
                    set_Field_GuardState(_bin_st != 0);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Follows the same Byte rule as Field_GuardState, with an S prefix, for the 220V state.
     */
    private boolean Field_Net220State(ArrayList<String> _arr_str) {
        for(int i=2; i<_arr_str.size(); i++) {
            String _str = _arr_str.get(i);
            if(_str != null && _str.length() >= 2) {
                if( (_str.charAt(0) == 'S' || _str.charAt(0) == '\u0421') && IsNumber(_str,1)) {
                    Byte _bin_st = Byte.valueOf(_str.substring(1));
                    set_Field_Net220V(_bin_st != 0);
                    return true;
                }
            }
        }
        return false;
    }

    // Разобрать поле со значением для входа и выхода 220В после Сеть
    private boolean Field_Net220OnceState(ArrayList<String> _arr_str) {
        // The Latin words must match the whole token, while the escaped forms only need to start
        // it. A numeric token counts as on when non-zero, so '2' gives true. The first token
        // matching any of the three forms wins.
        for(int i=2; i<_arr_str.size(); i++) {
            String _str = _arr_str.get(i);
            if(_str != null && _str.length() >= 1) {
                if(_str.equals("norm") || _str.startsWith("\u043d\u043e\u0440\u043c")) {
                    set_Field_Net220V(true);
                    return true;
                } else if(_str.equals("otkl") || _str.startsWith("\u043e\u0442\u043a\u043b")) {
                    set_Field_Net220V(false);
                    return true;
                } else if(IsNumber(_str)) {
                    Integer _bin_st = Integer.valueOf(_str);
                    set_Field_Net220V(_bin_st != 0);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Follows the same Byte rule as Field_GuardState, with a P prefix, for the accumulator.
     */
    private boolean Field_AccumState(ArrayList<String> _arr_str) {
        for(int i=2; i<_arr_str.size(); i++) {
            String _str = _arr_str.get(i);
            if(_str != null && _str.length() >= 2) {
                if( (_str.charAt(0) == 'P' || _str.charAt(0) == '\u041f') && IsNumber(_str,1)) {
                    Byte _bin_st = Byte.valueOf(_str.substring(1));
                    set_Field_Accumulator(_bin_st != 0);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Follows the same Byte rule as Field_GuardState, with a V prefix, for external power.
     */
    private boolean Field_ExtPowerState(ArrayList<String> _arr_str) {
        for(int i=2; i<_arr_str.size(); i++) {
            String _str = _arr_str.get(i);
            if(_str != null && _str.length() >= 2) {
                if( (_str.charAt(0) == 'V' || _str.charAt(0) == '\u0412') && IsNumber(_str,1)) {
                    Byte _bin_st = Byte.valueOf(_str.substring(1));
                    set_Field_ExternPower(_bin_st != 0);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes the digits after an N prefix as an int error number, so 'N3' gives 3.
     */
    private boolean Field_ErrorN(ArrayList<String> _arr_str) {
        for(int i=2; i<_arr_str.size(); i++) {
            String _str = _arr_str.get(i);
            if(_str != null && _str.length() >= 2) {
                if( (_str.charAt(0) == 'N' || _str.charAt(0) == '\u041d') && IsNumber(_str,1)) {
                    set_Field_ErrorNumber(Integer.valueOf(_str.substring(1)));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An N followed by digits is treated as a code: 0 becomes 'OK', 1 to 3 become fixed texts, and
     * any other code keeps the token itself, so 'N7' is stored as 'N7'. Any other token is stored
     * as text, with a leading double quote removed and a trailing one removed too. Tokens shorter
     * than two characters store nothing and return false.
     */
    private boolean Field_Error(String _str) {
        if(_str != null && _str.length() >= 2) {
            if((_str.charAt(0) == 'N' || _str.charAt(0) == '\u041d') && IsNumber(_str, 1)) {
                int error = Integer.valueOf(_str.substring(1));
                switch (error) {
                    case  0: _str = "OK"; break;
                    case  1: _str = "\u041d\u0435\u0432\u0435\u0440\u043d\u0430\u044f \u043a\u043e\u043c\u0430\u043d\u0434\u0430"; break;
                    case  2: _str = "\u041d\u0435\u0442 \u043f\u0440\u0430\u0432"; break;
                    case  3: _str = "\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0435 \u043f\u0430\u0440\u0430\u043c\u0435\u0442\u0440\u044b"; break;
                    default: break;
                }
                set_Field_ErrorString(_str);
            } else {
                if(_str.charAt(0) == '"' || _str.charAt(0) == '"') {
                    int _last = _str.length() - 1;
                    if(_str.charAt(_last) == '"' || _str.charAt(_last) == '"') {
                        _str = _str.substring(1, _last);
                    } else {
                        _str = _str.substring(1);
                    }
                }
                set_Field_ErrorString(_str);
            }
            return true;
        }
        return false;
    }

    /**
     * Checks each token from index 2 for the BB, BK and BR prefixes, in Latin or escaped form, and
     * then for A plus digits, stopping at the first hit. Digits after a block prefix become the
     * sub-address: 'BK3' gives a keypad block with sub-address 3, a bare 'BK' sets only the type,
     * and 'A12' stores address 12. Because it stops at the first hit, a block token and a later
     * address token are not both stored.
     */
    private boolean Field_Block(ArrayList<String> _arr_str) {
        for(int i=2; i<_arr_str.size(); i++) {
            String _str = _arr_str.get(i);
            if(_str != null && _str.length() >= 2) {
                if(_str.startsWith("BB") || _str.startsWith("\u0411\u0411")) {
                    set_Field_Blocktype(AK_Message.BLOCK_TYPE.BaseBlock);
                    if(_str.length() > 2 && IsNumber(_str, 2)) {
                        set_Field_SubAddress(Integer.valueOf(_str.substring(2)));
                    }
                    return true;
                } else if(_str.startsWith("BK") || _str.startsWith("\u0411\u041a")) {
                    set_Field_Blocktype(AK_Message.BLOCK_TYPE.KeypadBlock);
                    if(_str.length() > 2 && IsNumber(_str, 2)) {
                        set_Field_SubAddress(Integer.valueOf(_str.substring(2)));
                    }
                    return true;
                } else if(_str.startsWith("BR") || _str.startsWith("\u0411\u0420")) {
                    set_Field_Blocktype(AK_Message.BLOCK_TYPE.ExpanderBlock);
                    if(_str.length() > 2 && IsNumber(_str, 2)) {
                        set_Field_SubAddress(Integer.valueOf(_str.substring(2)));
                    }
                    return true;
                } else if((_str.startsWith("A") || _str.startsWith("\u0410")) && _str.length() > 1 && IsNumber(_str, 1)) {
                    set_Field_Address(Integer.valueOf(_str.substring(1)));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the 1-based number of the only set bit among bits 0 to 31, or 0 when the mask has no
     * such bit, several bits, or a bit above 31. Mask 8 gives 4, and mask 5 gives 0.
     */
    private int GetPart(long _part_mask) {
        for(int _i=0; _i<32; _i++) {
            if((_part_mask & (1L<<_i)) != 0 && (_part_mask - (1L<<_i)) == 0) {
                return _i + 1;
            }
        }
        return 0;
    }

    /**
     * Lists the 1-based numbers of the set bits 0 to 31 in ascending order, separated by commas,
     * so mask 5 gives '1,3'. It returns null when none of those bits is set.
     */
    private String MakePartsGroup(long _part_mask) {
        String _pg_str = null;
        for(int _i=0; _i<32; _i++) {
            if((_part_mask & (1L<<_i)) != 0) {
                if(_pg_str == null) {
                    _pg_str = Integer.toString(_i + 1);
                } else {
                    _pg_str += ("," + Integer.toString(_i + 1));
                }
            }
        }
        return _pg_str;
    }

    // true - строка представляет целое неотрицательное число
    private static boolean IsNumber(String _str, int _start, int _end) {
        // Checks the half-open range from start to end. An empty or out-of-bounds range gives
        // false, so at least one digit is required, and signs, spaces and non-ASCII digits all
        // fail. For example, the string A12 from index 1 gives true, and A from index 1 gives
        // false.
        if(_str != null) {
            int _len = _str.length();
            if (_start >= 0 && _end > _start && _end <= _len) {
                for (int _i = _start; _i < _end; _i++) {
                    char _ch = _str.charAt(_i);
                    if (_ch < '0' || _ch > '9') {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }
    private static boolean IsNumber(String _str, int _start) {
        if(_str != null) {
            return IsNumber(_str, _start, _str.length());
        }
        return false;
    }

    private static boolean IsNumber(String _str) {
        return IsNumber(_str, 0);
    }

    // Разбиение строки на подстроки
    private static ArrayList<String> DivideForSubstrings(String _str, String _sep) {
        // Every character found in sep ends the current piece, and empty pieces between adjacent
        // separators are dropped. 'A1::R(1,2)' with '-:' gives A1 and R(1,2). A null or empty
        // input gives an empty list, never null.
        ArrayList<String> _str_arr = new ArrayList<String>();

        if( _str != null && _str.length() != 0 &&
            _sep != null && _sep.length() != 0) {
            int _len = _str.length();
            int _cnt = _sep.length();
            int _b = 0;
            for (int _i = 0; _i < _len; _i++) {
                char _a = _str.charAt(_i);
                for (int _s = 0; _s < _cnt; _s++) {
                    if (_a == _sep.charAt(_s)) {
                        if (_i > _b) {
                            _str_arr.add(_str.substring(_b, _i));
                        }
                        _b = _i + 1;
                    }
                }
            }
            // The loop adds a piece only when it meets a separator, so the text after the last
            // separator is added here.
            if (_b < _len) {
                _str_arr.add(_str.substring(_b, _len));
            }
        }
        return _str_arr;
    }
}
