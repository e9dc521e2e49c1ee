/*
 * Runs the app's Internet channel against a RelayServer on a free local port, with the relay's log
 * written into the in-memory printed buffer that the tests search for markers such as "auth",
 * "connected " and ": ok". startWithRelay picks the port, starts the relay and then starts the app
 * from saved settings whose port field is filled in. await pumps the main looper until a condition
 * holds or about five seconds pass. The tests cover a command and reply through the relay, losing
 * and regaining the relay, no reconnection after the service is destroyed, a net timeout and a
 * reply for an unknown object number. stopRelay stops whatever relay and service are still held
 * after each test.
 */
package ru.ixvivik.sms_terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import relay.RelayServer;
import ru.ixvivik.sms_terminal.model.AK_Object;

/** B7: the Internet channel, the app's own WebSocket connection against a relay on 127.0.0.1. */
public class NetChannelTest extends AppTestBase {
    /**
     * One buffer serves every relay started in a test, so output from a restarted relay is
     * appended to the earlier output and counts taken over it span restarts.
     */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    RelayServer relay;
    int port;

    RelayServer relay() throws Exception {
        RelayServer server = new RelayServer(port, new PrintStream(printed, true, "UTF-8"));
        // split with limit -1 keeps trailing empty pieces, so the length is the number of
        // "listening" lines plus one. With one such line already printed, started is 2, and the
        // loop below ends when the count reaches 3.
        int started = printed().split("listening", -1).length;
        server.start();
        // Waits at most 200 rounds of 10 ms, about 2 s, for the new relay's "listening" line; if
        // it never comes the server is returned anyway.
        for (int i = 0; i < 200 && printed().split("listening", -1).length == started; i++)
            Thread.sleep(10);
        return server;
    }

    AK_Object startWithRelay() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed again before the relay
        // binds that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        relay = relay();
        // Puts the chosen port into the empty Port field of the saved settings text before the app
        // starts, so the app connects to this relay.
        return start(saving("demo", "127.0.0.1", true, NET_OBJECT)
                .replace("\"Port\":\"\"", "\"Port\":\"" + port + "\""));
    }

    @After
    public void stopRelay() throws Exception {
        if (relay != null)
            relay.stop(1000);
        // A test that destroys the service itself sets the field to null, so it is not destroyed a
        // second time here.
        if (service != null)
            service.onDestroy();
    }

    String printed() throws Exception {
        // Decodes with UTF-8, the same charset the relay's PrintStream writes.
        return printed.toString("UTF-8");
    }

    /** Runs the main looper, where the connection's events arrive, until cond holds. */
    static void await(BooleanSupplier cond) throws Exception {
        // Up to 200 rounds of 25 ms of sleep plus looper idling; the assertion after the loop
        // fails the test if cond is still false.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(cond.getAsBoolean());
    }

    @Test
    public void commandsAndRepliesGoThroughTheRelay() throws Exception {
        AK_Object ak = startWithRelay();
        await(ak::is_NetConnected);
        assertTrue(printed().contains("auth demo 1 object(s)"));
        ak.SystemStatus();
        sendQueued();
        await(() -> printed.toString().contains("AK 1: KS"));
        // Pushes a reply for object number 1 through the relay, in the same form as an SMS status
        // reply.
        relay.sendMessage(1, "AK1:Sistema:O1:S1:P1:V1:N0");
        await(() -> ak.get_FullPartsState().is_Armed());
        assertEquals(AK_Object.POWER_STATE.On, ak.get_Net220v());
        assertTrue(ak.is_Ready());
        await(() -> printed.toString().contains(": ok"));
        MainActivity main = launch();
        // The main screen's arm tile must show the armed icon for the state that came over the
        // net.
        assertEquals(R.drawable.main_icon_arm_on, iconTop((TextView) main.findViewById(R.id.arm_image)));
    }

    @Test
    public void lostRelayShowsReconnectionAndReconnects() throws Exception {
        AK_Object ak = startWithRelay();
        await(ak::is_NetConnected);
        AppCompatActivity details = openTile(R.id.connect_image);
        TextView state = details.findViewById(R.id.inet_channel_st);
        assertEquals("Подключено", state.getText().toString());
        relay.stop(1000);
        await(() -> !ak.is_NetConnected());
        idle();
        assertEquals("Переподключение…", state.getText().toString());
        relay = relay();
        // Gives the looper 30 000 of idle time so a pending reconnection attempt can run against
        // the new relay.
        idleFor(30_000);
        await(ak::is_NetConnected);
        assertEquals("Подключено", state.getText().toString());
    }

    @Test
    public void noReconnectionAfterTheServiceIsDestroyed() throws Exception {
        AK_Object ak = startWithRelay();
        await(ak::is_NetConnected);
        relay.stop(1000);
        await(() -> !ak.is_NetConnected());
        service.onDestroy();
        service = null;
        relay = relay();
        idleFor(30_000);
        Thread.sleep(1000);
        // Occurrences of "connected " are the split length minus one; exactly one means only the
        // first connection happened and none after the relay was restarted.
        assertEquals(1, printed().split("connected ", -1).length - 1);
    }

    @Test
    public void unansweredSmsQuestionAfterANetTimeoutEndsTheCommand() throws Exception {
        AK_Object ak = startWithRelay();
        await(ak::is_NetConnected);
        MainActivity main = launch();
        ak.SystemStatus();
        sendQueued();
        await(() -> printed.toString().contains("AK 1: KS"));
        // After the first 10 000 the question dialog must be showing; it is left unanswered, and
        // after another 10 000 the object must be ready again.
        idleFor(10_000);
        assertTrue(dialog(main, "MainActivity").isShowing());
        idleFor(10_000);
        assertTrue(ak.is_Ready());
    }

    @Test
    public void replyForAnUnknownObjectIsRefused() throws Exception {
        AK_Object ak = startWithRelay();
        await(ak::is_NetConnected);
        // No object number 9 is configured, so the relay logs an error and the object's state
        // stays unarmed.
        relay.sendMessage(9, "AK9:Sistema:O1:S1:P1:V1:N0");
        await(() -> printed.toString().contains(": error"));
        assertFalse(ak.get_FullPartsState().is_Armed());
    }
}
