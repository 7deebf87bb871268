/*
 * HTTP server on port 47111 that turns incoming request URIs into messages. The constructor starts
 * it, serve runs for each request, and beenden stops it. A URI that carries a JSON object is
 * parsed into HTTP.Feedback and sent to the Messenger given at construction. Every Handler added
 * through setListener also gets the sender IP and the raw URI.
 */
package com.sytavik.knxpressoshelly;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.google.gson.Gson;
import com.sytavik.knxpressoshelly.devices.HTTP;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class WebServer extends NanoHTTPD {
    private static final String TAG = "WebServer : ";

    private final Messenger m_Messenger_HTTP_Request;
    private final IP_Adress_to_ID ip_adress_to_id;

    /**
     * Copy-on-write, so serve can iterate while setListener and removeListener change the list
     * from other threads.
     */
    final List<Handler> listHandler = new CopyOnWriteArrayList<>();

    WebServer(Messenger serviceFramework, IP_Adress_to_ID iadr_to_id) throws IOException {
        super(47111);
        // false keeps the server threads non-daemon; if the port cannot be bound, an IOException
        // is thrown from here.
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);

        m_Messenger_HTTP_Request = serviceFramework;
        ip_adress_to_id = iadr_to_id;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri();
            String ip = session.getRemoteIpAddress();
            // Example: /set{"x":1} splits into "/set" and "x":1}, and prepending "{" rebuilds the
            // object; any text after a second '{' is dropped.
            final String[] str = uri.split("\\{");
            if (str.length > 1) {
                JSONObject jObj = new JSONObject("{" + str[1]);
                Gson gson = new Gson();
                HTTP.Feedback feedback = gson.fromJson(jObj.toString(), HTTP.Feedback.class);
                // what is 1003, arg1 is the ID that ip_adress_to_id maps the sender IP to, arg2 is
                // feedback.obcetID() and obj is feedback.value().
                m_Messenger_HTTP_Request.send(Message.obtain(null, 1003, ip_adress_to_id.getID_from_IP_Adr(ip), feedback.obcetID(), feedback.value()));
            }
            MainApplication.Logger.debug(TAG + "Telegramm empfangen: {}::{}   Anzahl von Handler: {}", ip, uri, listHandler.size());
            for (Handler handler : listHandler) {
                if (handler != null) {
                    String msgText = ip + "::" + uri;
                    Message m = Message.obtain(null, 1019, msgText);
                    handler.sendMessage(m);
                    MainApplication.Logger.warn(TAG + "###Message von: {}   an:{}", ip, handler);
                }
            }
        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "Fehler beim versenden einer Message e{}", String.valueOf(e));
        }

        return newFixedLengthResponse("I am sytaVik");
    }
    void beenden() {
        stop();
    }
    void setListener(Handler listener) {
        MainApplication.Logger.info(TAG + "setListener Handler: {}", listener);
        listHandler.add(listener);
    }

    void removeListener(Handler listener) {
        MainApplication.Logger.info(TAG + "removeListener Handler: {}", listener);
        listHandler.remove(listener);
    }
}
