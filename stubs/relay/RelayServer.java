package relay;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * STAND-IN for the relay server of the Internet channel (a server that commands the alarm
 * devices, so it is not rebuilt). It listens on 127.0.0.1 at the given port and speaks the app's
 * JSON: cmd.auth is answered by result.auth "ok" with each named object online; each cmd is
 * printed as its device would get it and answered by result "ok"; a line "<AK> <text>" on the
 * standard input goes to the app as that device's message; the app's results are printed.
 *
 * Start: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=relay.RelayServer -Dexec.args=8080
 */
public class RelayServer extends WebSocketServer {
    private final ObjectMapper m_Mapper = new ObjectMapper();
    private final PrintStream m_Out;
    private long m_Id = 0;

    public RelayServer(int port, PrintStream out) {
        super(new InetSocketAddress("127.0.0.1", port));
        m_Out = out;
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        RelayServer server = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] parts = line.trim().split(" ", 2);
            if (parts.length == 2 && parts[0].matches("\\d+"))
                server.sendMessage(Integer.parseInt(parts[0]), parts[1]);
            else if (!line.trim().isEmpty())
                System.out.println("usage: <AK> <text>");
        }
        server.stop();
    }

    /** Sends a device's reply to every connected app. */
    public synchronized void sendMessage(int ak, String text) {
        ObjectNode msg = m_Mapper.createObjectNode();
        msg.put("Type", "message");
        msg.put("Id", ++m_Id);
        msg.put("AK", ak);
        msg.put("Message", text);
        broadcast(msg.toString());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        m_Out.println("connected " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        m_Out.println("closed " + code + " " + reason);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        try {
            JsonNode in = m_Mapper.readTree(text);
            String type = in.path("Type").asText();
            ObjectNode out = m_Mapper.createObjectNode();
            out.set("Id", in.get("Id"));
            if (type.equals("cmd.auth")) {
                out.put("Type", "result.auth");
                out.put("Result", "ok");
                ArrayNode states = out.putArray("States");
                for (JsonNode obj : in.path("Objects")) {
                    states.addObject().put("AK", obj.path("AK").asInt()).put("State", "online");
                }
                m_Out.println("auth " + in.path("Login").asText() + " " + states.size() + " object(s)");
            } else if (type.equals("cmd")) {
                m_Out.println("AK " + in.path("AK").asInt() + ": " + in.path("Message").asText());
                out.put("Type", "result");
                out.put("Result", "ok");
            } else {
                m_Out.println(type + " " + in.path("Id").asText() + ": " + in.path("Result").asText());
                return;
            }
            conn.send(out.toString());
        } catch (Exception e) {
            m_Out.println("bad frame " + text);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        m_Out.println("error " + ex);
    }

    @Override
    public void onStart() {
        m_Out.println("relay stand-in listening on " + getAddress());
    }
}
