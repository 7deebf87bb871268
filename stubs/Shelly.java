/*
 * Stand-in for one Shelly device, which these machines lack: an HTTP device on its own loopback
 * address (127.0.0.x) at port 80 that answers the Gen1 or Gen2 calls of the plug-in's device
 * classes from a state document, switches its relays when told, stores what /settings sets and
 * calls the URLs registered on it, from its own address, on 127.0.0.1 at the URL's port and path.
 * A test can make it hang, taking requests and answering none.
 */
package stubs;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shelly extends NanoHTTPD {
    public static final List<String> GEN2 = List.of("Plus1", "Plus1PM", "PlusPlugS");

    private static final String GEN1_STATE = "{"
            + "relays:[{ison:false},{ison:false}],"
            + "meters:[{power:12.5,is_valid:true},{power:7.5,is_valid:true}],"
            + "inputs:[{input:0,event:'S'},{input:1,event:'L'}],"
            + "ext_temperature:{'0':{tC:21.5}},ext_humidity:{'0':{hum:55.5}},"
            + "temperature:41.5,wifi_sta:{rssi:-61},"
            + "bat:{value:80},tmp:{value:20.5,is_valid:true},hum:{value:48.5},"
            + "lux:{value:120,is_valid:true},"
            + "sensor:{state:'close',motion:false,vibration:false,is_valid:true},"
            + "accel:{tilt:0,vibration:0},flood:false,is_valid:true}";
    private static final String GEN2_STATE = "{"
            + "'switch:0':{output:false,apower:25.5,temperature:{tC:38.5}},"
            + "'input:0':{state:false},"
            + "wifi:{rssi:-58}}";

    public final String ip;
    public final String type;
    public final JSONObject state;
    /** What /settings… set; action URLs under "name[index]". */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** How often the state was asked for. */
    public final AtomicInteger statusCalls = new AtomicInteger();
    /** A device that hangs: it takes each request and answers none until it is unplugged. */
    public volatile boolean hangs;
    private final boolean gen2;
    private final Consumer<String> out;

    public Shelly(String ip, String type, Consumer<String> out) throws IOException {
        super(ip, 80);
        this.ip = ip;
        this.type = type;
        this.out = out;
        gen2 = GEN2.contains(type);
        try {
            state = new JSONObject(gen2 ? GEN2_STATE : GEN1_STATE);
            // Only the Plus 1 and Plus 1PM take the add-on with its three temperatures.
            if (type.startsWith("Plus1")) {
                for (int i = 0; i < 3; i++) state.put("temperature:" + (100 + i), new JSONObject().put("tC", 19.5 + i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        plug();
    }

    public void plug() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
    }

    public void unplug() {
        hangs = false;
        stop();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (uri.length() > 1 && uri.endsWith("/")) uri = uri.substring(0, uri.length() - 1);
        Map<String, String> query = session.getParms();
        if (uri.equals("/status") || uri.equals("/rpc/Shelly.GetStatus")) statusCalls.incrementAndGet();
        while (hangs) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        try {
            synchronized (state) {
                if (!gen2 && uri.equals("/settings") && query.isEmpty()) {
                    return json(new JSONObject().put("device", new JSONObject().put("type", type)));
                }
                if (!gen2 && uri.startsWith("/settings")) {
                    String name = query.get("name");
                    for (Map.Entry<String, String> e : query.entrySet()) {
                        if (name != null && e.getKey().startsWith("urls") && !e.getKey().endsWith("[int]")) {
                            settings.put(name + "[" + query.get("index") + "]", e.getValue());
                            out.accept("shelly " + ip + ": " + name + "[" + query.get("index") + "] = " + e.getValue());
                        } else {
                            settings.put(uri.substring("/settings".length()) + "?" + e.getKey(), e.getValue());
                        }
                    }
                    return json(new JSONObject().put("ok", true));
                }
                if (!gen2 && uri.equals("/status")) return json(state);
                if (!gen2 && uri.startsWith("/relay/")) {
                    int n = Integer.parseInt(uri.substring("/relay/".length()));
                    return json(switchRelay(n, "on".equals(query.get("turn"))));
                }
                if (gen2 && uri.equals("/rpc/Shelly.GetDeviceInfo")) return json(new JSONObject().put("app", type));
                if (gen2 && uri.equals("/rpc/Shelly.GetStatus")) return json(state);
                if (gen2 && uri.equals("/rpc/Switch.Set")) {
                    return json(switchRelay(Integer.parseInt(query.get("id")), "true".equals(query.get("on"))));
                }
            }
        } catch (JSONException | RuntimeException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e));
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
    }

    private JSONObject switchRelay(int n, boolean on) throws JSONException {
        JSONObject relay = gen2 ? state.getJSONObject("switch:" + n) : state.getJSONArray("relays").getJSONObject(n);
        relay.put(gen2 ? "output" : "ison", on);
        out.accept("shelly " + ip + ": relay " + n + (on ? " on" : " off"));
        String url = settings.get((on ? "out_on_url" : "out_off_url") + "[" + n + "]");
        if (url != null) new Thread(() -> call(url)).start();
        return relay;
    }

    private static Response json(JSONObject body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body.toString());
    }

    /** Changes the state: a dotted path (relays.0.ison) and a JSON value (true, 40, 'text'). */
    public void set(String path, String value) throws JSONException {
        synchronized (state) {
            String[] keys = path.split("\\.");
            Object node = state;
            for (int i = 0; i < keys.length - 1; i++) {
                node = node instanceof JSONArray ? ((JSONArray) node).get(Integer.parseInt(keys[i]))
                        : ((JSONObject) node).get(keys[i]);
            }
            Object parsed = new JSONArray("[" + value + "]").get(0);
            String last = keys[keys.length - 1];
            if (node instanceof JSONArray) ((JSONArray) node).put(Integer.parseInt(last), parsed);
            else ((JSONObject) node).put(last, parsed);
        }
    }

    /** Calls the URL stored under an action's name, as the device does when the action occurs. */
    public void fire(String action, int index) {
        String url = settings.get(action + "[" + index + "]");
        if (url == null) {
            out.accept("shelly " + ip + ": no URL stored under " + action + "[" + index + "]");
        } else {
            call(url);
        }
    }

    /**
     * The URL's host is this machine's own address, so the call goes to 127.0.0.1 at its port
     * and path, from this device's address.
     */
    private void call(String spec) {
        try (Socket socket = new Socket()) {
            URL url = new URL(spec);
            socket.bind(new InetSocketAddress(ip, 0));
            socket.connect(new InetSocketAddress("127.0.0.1", url.getPort() == -1 ? 80 : url.getPort()), 2000);
            socket.setSoTimeout(5000);
            String file = url.getFile().isEmpty() ? "/" : url.getFile();
            OutputStream o = socket.getOutputStream();
            o.write(("GET " + file + " HTTP/1.1\r\nHost: " + url.getHost() + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            o.flush();
            socket.getInputStream().readAllBytes();
            out.accept("shelly " + ip + ": called " + file);
        } catch (IOException e) {
            out.accept("shelly " + ip + ": call of " + spec + " failed: " + e);
        }
    }
}
