/*
 * Checks the SMS command and reply forms by driving an AK_Object started from saved settings,
 * reading the last message from the shadowed SMS manager and injecting incoming SMS through
 * receiveSms. sent wraps one command: it runs it, flushes the send queue, compares the last SMS
 * before and after, and answers "OK" so the next command finds the object ready. The tests cover
 * the command forms for each format value, replies that change part, power and signal state,
 * replies that complete the command in flight, messages from strangers or with a foreign object
 * number, and moving to a second phone after timeouts.
 */
package ru.ixvivik.sms_terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import ru.ixvivik.sms_terminal.model.AK_Object;

/** The SMS protocol the jobs rest on: command forms per format, reply forms, timeouts. */
public class ProtocolTest extends AppTestBase {
    /**
     * Adds a second phone entry with PHONE2 after the first one by rewriting the closing text of
     * the phone list.
     */
    static final String TWO_PHONES = OBJECT.replace("\"Send_SIM\":0}]",
            "\"Send_SIM\":0},{\"Phone\":\"" + PHONE2 + "\",\"Send_SIM\":0}]");

    /** Sends a command, returns the SMS text it made (null: none), and completes it. */
    String sent(AK_Object ak, Runnable command) {
        ShadowSmsManager.TextSmsParams before = lastSms();
        command.run();
        sendQueued();
        ShadowSmsManager.TextSmsParams after = lastSms();
        // lastSms is compared by identity: the same object before and after means the command sent
        // nothing, so null is returned and no reply is given.
        if (after == before)
            return null;
        // The "OK" reply from PHONE completes the command so the next call in allCommands can
        // start.
        receiveSms(PHONE, "OK");
        return after.getText();
    }

    String[] allCommands(final AK_Object ak) {
        // All ten commands run in this order on the same object, each completed before the next,
        // so the expected arrays below follow this order.
        return new String[] {
            sent(ak, () -> ak.SystemStatus()),
            sent(ak, () -> ak.GuardStatus()),
            sent(ak, () -> ak.Arm()),
            sent(ak, () -> ak.get_PartsGroup(0).Arm()),
            sent(ak, () -> ak.DisArm()),
            sent(ak, () -> ak.get_PartsGroup(0).DisArm()),
            sent(ak, () -> ak.get_ReleControl(0).On()),
            sent(ak, () -> ak.get_ReleControl(0).Off()),
            sent(ak, () -> ak.GetBalance()),
            sent(ak, () -> ak.TemperaturesStatus()),
        };
    }

    @Test
    public void commandFormsPerFormat() throws Exception {
        AK_Object ak = start(saving(OBJECT));
        // With OBJECT's format 2, group 0 and relay 0 give the part list 1,3 and relay number 3
        // seen in the texts.
        assertArrayEquals(new String[] {"KS", "KO", "PG", "PR 1,3", "SG", "SR 1,3", "RZ 3", "RR 3", "ZB", "ZT"},
                allCommands(ak));
        ak.set_Format(1);
        // In format 1 the relay, balance and temperature commands send nothing, so their entries
        // are null.
        assertArrayEquals(new String[] {"1:KS", "1:KO", "1:PR(*)", "1:PR(1,3)", "1:SR(*)", "1:SR(1,3)", null, null, null, null},
                allCommands(ak));
        ak.set_Format(0);
        String p = "2:123456-00001-008-";
        // In format 0 every text starts with p; GuardStatus, balance and temperatures send
        // nothing, and whole-object arm and group arm give the same text, as do the two disarms.
        assertArrayEquals(new String[] {p + "001-000-000", null, p + "002-000-000", p + "002-000-000", p + "003-000-000",
                p + "003-000-000", p + "011-000-003", p + "012-000-003", null, null}, allCommands(ak));
        // The last unsupported command leaves this toast, and the object must still be ready for
        // further commands.
        assertEquals("Нет каналов связи", ShadowToast.getTextOfLatestToast());
        assertTrue(ak.is_Ready());
    }

    static String latestResult(AK_Object ak) {
        // Scans from index 0, which these tests treat as the newest record, and returns the
        // details of the first Result record found, or null when there is none.
        for (int i = 0; i < ak.get_LogRecordCount(); i++)
            if (ak.get_LogRecord(i).m_Type == AK_Object.LOG_RECORD_TYPE.Result)
                return ak.get_LogRecord(i).m_Details;
        return null;
    }

    @Test
    public void v5RepliesChangeTheObjectsState() throws Exception {
        AK_Object ak = start(saving(OBJECT));
        receiveSms(PHONE, "AK1:Sistema:O1:S1:P1:V1:N0");
        assertTrue(ak.get_FullPartsState().is_Armed());
        assertEquals(AK_Object.POWER_STATE.On, ak.get_GoodPower());
        // The same status reply in Cyrillic letters must be understood like the Latin one.
        receiveSms(PHONE, "АК1:Система:О0:С0:П1:В1:Н0");
        assertFalse(ak.get_PartState(0).is_Armed());
        assertTrue(ak.is_Disarm_Signal());
        assertTrue(ak.is_Power_Down_Signal());
        assertEquals(AK_Object.POWER_STATE.Off, ak.get_Net220v());
        // A part list reply sets the part count: R(1P,2S) leaves 2 parts, the first armed and the
        // second not.
        receiveSms(PHONE, "AK1:Okhrana:R(1P,2S)");
        assertEquals(2, ak.get_PartsCount());
        assertTrue(ak.get_PartState(0).is_Armed());
        assertFalse(ak.get_PartState(1).is_Armed());
        receiveSms(PHONE, "AK1:Postanovka:N1:R(2,4)");
        assertEquals(3, ak.get_PartsCount());
        assertTrue(ak.get_PartState(1).is_Armed());
        assertTrue(ak.get_PartState(2).is_Armed());
        receiveSms(PHONE, "AK1:Snjatie:N1:R(1,2)");
        assertFalse(ak.get_PartState(0).is_Armed());
        assertFalse(ak.get_PartState(1).is_Armed());
        receiveSms(PHONE, "AK1:Trevoga:R1:Z3");
        assertTrue(ak.get_PartState(0).is_Alarm());
        assertTrue(ak.is_Alarm_Signal());
        receiveSms(PHONE, "AK1:Pozhar:R2:Z5");
        assertTrue(ak.get_PartState(1).is_Fire());
        assertTrue(ak.is_Fire_Signal());
        receiveSms(PHONE, "AK1:Set’ 220V:norm");
        assertEquals(AK_Object.POWER_STATE.On, ak.get_Net220v());
        receiveSms(PHONE, "AK1:Сеть 220В:откл");
        assertEquals(AK_Object.POWER_STATE.Off, ak.get_Net220v());
        // A reply split over two SMS pieces must be joined before it is parsed.
        receiveSms(PHONE, "AK1:Set’ 220V:", "norm");
        assertEquals(AK_Object.POWER_STATE.On, ak.get_Net220v());
    }

    @Test
    public void repliesCompleteTheCommandInFlight() throws Exception {
        AK_Object ak = start(saving(OBJECT));
        ak.GetBalance();
        sendQueued();
        // While a command waits for its reply the object is not ready.
        assertFalse(ak.is_Ready());
        receiveSms(PHONE, "AK1:Balans:100.50");
        assertEquals("100.50", ak.get_Phone(0).get_Balance());
        assertTrue(ak.is_Ready());
        ak.TemperaturesStatus();
        sendQueued();
        // A temperature reply without the object prefix still completes the temperature command.
        receiveSms(PHONE, "T1=21 T2=-3");
        assertTrue(ak.is_Ready());
        assertEquals("Температуры", ak.get_LogRecord(0).m_Description);
        ak.SystemStatus();
        sendQueued();
        // An error reply also completes the command, and its log record must carry the error
        // description.
        receiveSms(PHONE, "AK1:Oshibka:N1");
        assertTrue(ak.is_Ready());
        assertEquals("Ошибка", ak.get_LogRecord(0).m_Description);
        assertTrue(ak.get_LogRecord(0).m_Details.contains("Неверная команда"));
    }

    @Test
    public void v3ObjectUnderstandsItsReplies() throws Exception {
        AK_Object ak = start(saving(OBJECT.replace("\"Format\":2", "\"Format\":1")));
        // In format 1 replies start with "A" and the object number instead of "AK".
        receiveSms(PHONE, "A1:Sistema:O1:S1:P1:V1:N0");
        assertTrue(ak.get_FullPartsState().is_Armed());
        assertEquals(AK_Object.POWER_STATE.On, ak.get_Net220v());
        assertEquals("Система", ak.get_LogRecord(0).m_Description);
    }

    @Test
    public void tamperReplyLogsTheBlockAndItsSubAddress() throws Exception {
        AK_Object ak = start(saving(OBJECT));
        receiveSms(PHONE, "AK1:Vskrytie korpusa:BB2");
        assertTrue(ak.is_AnyTampersAlarmed());
        assertTrue(ak.is_Alarm_Signal());
        // The details name the block and the sub-address taken from the reply's BB2 field.
        assertEquals("Блок: Базовый блок\nПодадрес: 2", ak.get_LogRecord(0).m_Details);
    }

    @Test
    public void strangersAndForeignNumbersChangeNothing() throws Exception {
        AK_Object ak = start(saving(OBJECT));
        // PHONE2 is not among OBJECT's phones, so nothing at all is logged.
        receiveSms(PHONE2, "AK1:Sistema:O1:S1:P1:V1:N0");
        assertEquals(0, ak.get_LogRecordCount());
        // A known phone with a foreign object number logs a FaultAKNumber record and shows a
        // toast, but changes no part.
        receiveSms(PHONE, "AK5:Sistema:O1:S1:P1:V1:N0");
        assertFalse(ak.get_PartState(0).is_Armed());
        assertEquals(AK_Object.LOG_RECORD_TYPE.FaultAKNumber, ak.get_LogRecord(0).m_Type);
        assertEquals("Принято сообщение с чужим номером АК", ShadowToast.getTextOfLatestToast());
        // A message in the format-0 form is logged under its own description, but the format-2
        // object's parts stay unarmed.
        receiveSms(PHONE, "2:123456-00001-001-008-001-000-000");
        assertEquals("Сообщение ОКО-2", ak.get_LogRecord(0).m_Description);
        assertFalse(ak.get_PartState(0).is_Armed());
    }

    @Test
    public void unansweredCommandGoesToTheSecondPhoneThenGivesUp() throws Exception {
        AK_Object ak = start(saving(TWO_PHONES));
        ak.SystemStatus();
        sendQueued();
        assertEquals(PHONE, lastSms().getDestinationAddress());
        // After 10 000 without a reply the same text goes to the second phone, and a Result record
        // of no reply is logged.
        idleFor(10_000);
        assertEquals(PHONE2, lastSms().getDestinationAddress());
        assertEquals("KS", lastSms().getText());
        assertEquals("Нет ответа", latestResult(ak));
        ShadowSmsManager.TextSmsParams second = lastSms();
        idleFor(10_000);
        // After a further 10 000 no third SMS is sent, and the object is ready again.
        assertTrue(lastSms() == second);
        assertTrue(ak.is_Ready());
        receiveSms(PHONE2, "AK1:Sistema:O1:S1:P1:V1:N0");
        // A reply that does come from the second phone makes it the working phone, index 1.
        assertEquals(1, ak.get_WorkPhone());
    }
}
