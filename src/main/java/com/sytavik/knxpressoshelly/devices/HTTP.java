/*
 * Drives HTTP traffic with one network device, using paths such as /settings, /status and
 * /rpc/Shelly.GetStatus. run() builds a Handler and dispatches integer message codes to it. Each
 * request is made by Http_Get on its own thread, and the response body (or null on failure) is
 * posted back as a message whose code the caller chose. State shared across messages is the
 * handler, the probe delay m_timeCheckDevice and the poll period. The listener must be set before
 * run(), since run() and most replies call it.
 */
package com.sytavik.knxpressoshelly.devices;

import static com.sytavik.knxpressoshelly.MainApplication.Logger;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Base64;
import java.util.Enumeration;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class  HTTP implements Runnable     {
    /**
     * Poll period in milliseconds, set from seconds in the second constructor; 0 means no cyclic
     * status polling is ever scheduled.
     */
    private int m_time_update = 0;
    /**
     * Makes onFirstTime and the first scheduled poll happen only on the first run() of this
     * instance.
     */
    private boolean m_FirstTimeRun = true;
    /**
     * Delay in milliseconds between /settings probes (message 1205); staggered per device by the
     * first constructor and lengthened by failed GetDeviceInfo replies.
     */
    private int m_timeCheckDevice = 5555;
    private static final String TAG = "HTTP : ";
    private final String m_IP_Adresse;
    private String m_Geraet_type = "";
    /**
     * -1 means the device type is still unknown; 1 and 2 pick the URL scheme in get_state and
     * message 1200.
     */
    private final int m_apiGen;
    private DevicesChangeListener m_Listener;

    /**
     * Stays null until run() creates it; alles_beenden and the reply post in Http_Get both
     * dereference it.
     */
    Handler m_Handler = null;

    HTTP(String ip_Adresse, Context mContext) {
        m_apiGen = -1;
        m_IP_Adresse = ip_Adresse;
        String result[] = ip_Adresse.split("\\.");
        try{
            if (result.length == 4) {
                m_timeCheckDevice += (Integer.parseInt(result[3]) *500);
            }
        }catch(Exception e) {
            Logger.error(TAG + "Fehler bei Konstrucktor IP ADRE:{}", String.valueOf(e));
        }
    }

    /**
     * update_status is the poll period in seconds, e.g. "30" gives 30000 ms; null, empty or
     * unparsable input leaves m_time_update at 0, so this device is never polled cyclically.
     */
    HTTP(String ip_Adresse, String update_status, String geraet_type, int apiGen) {
        m_apiGen = apiGen;
        m_IP_Adresse = ip_Adresse;
        m_Geraet_type = geraet_type;
        if (update_status == null || update_status.isEmpty()){
            Logger.info(TAG + "Device wird nicht aktualisiert (update Status) IP-Adresse:{}",m_IP_Adresse);
        }else{
            try {
                m_time_update = Integer.parseInt(update_status) * 1000;
            }catch(Exception e) {
             Logger.error(TAG + "Fehler bei Zeit Update Zeit:{} e:{}",update_status,e.toString());

            }
        }

    }
    @Override
    public void run() {
        Looper.prepare();
        // The handler is bound to the main looper, so handleMessage runs on the main thread, which
        // is also where every background reply is delivered.
        m_Handler = new Handler(Looper.getMainLooper() ) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        // The message being handled has already left the queue, so
                        // hasMessages(1207) only sees another queued poll; the check keeps two
                        // poll chains from running side by side. Each cycle also arms a 1018
                        // timeout at three periods plus 2 s, e.g. 10000 ms gives 32000 ms; any
                        // successful 1020 reply removes all pending 1018 messages.
                        case 1207:  // Status zyklisch abfragen
                            get_state();

                            if (m_time_update != 0){
                                if (!m_Handler.hasMessages(1207))
                                {
                                    m_Handler.sendEmptyMessageDelayed(1207, m_time_update);
                                    m_Handler.sendEmptyMessageDelayed(1018, m_time_update * 3L + 2000L);
                                }
                            }
                            break;
                        case 1203:
                            m_Listener.onTimer_send_Status_abgelaufen();
                            break;
                        case 1205:
                            sendDeviceState();
                            // Probes again until the device answers, as battery devices sleep
                            // most of the time. An answer drops the pending probe.
                            m_Handler.sendEmptyMessageDelayed(1205, m_timeCheckDevice);
                            break;
                        // A null body means the /settings request failed, so the device is asked
                        // through the generation 2 endpoint instead, with its reply arriving as
                        // 1022. A body is parsed as JSON and passed on with marker 1; invalid JSON
                        // is caught here and the probe stays scheduled.
                        case 1021:  // Antwort auf /settings
                            try {
                                String value = ((String) msg.obj);
                                if (value == null) {
                                    String url;
                                    url ="http://"+ m_IP_Adresse +"/rpc/Shelly.GetDeviceInfo";
                                    Logger.info(TAG + "HttpGet url: {}", url);
                                    Http_Get(new URL(url), 1022);
                                }else{

                                    m_Listener.onGet_Device_State(new JSONObject(value), 1);
                                    // Removing the pending 1205 ends the probe cycle once the
                                    // device has answered.
                                    m_Handler.removeMessages(1205);

                                }
                            }catch(Exception e) {
                                Logger.error(TAG + "WHAT__Shelly________nach_HTTP_sendDeviceStateReturn1 Fehler bei senden von HTTP_Request Get e:{}", String.valueOf(e));
                            }

                            break;

                        case 1022:  // Antwort auf /rpc/Shelly.GetDeviceInfo
                            try {
                                String value = ((String) msg.obj);
                                if (value == null) {
                                    // A failed GetDeviceInfo lengthens the next probe by 1 s,
                                    // stopping once the delay reaches 100000 or more, e.g. 99555
                                    // becomes 100555 and then stays there. The probe itself was
                                    // already rescheduled by 1205, so the new value applies from
                                    // the probe after that.
                                    if (m_timeCheckDevice < 100000) m_timeCheckDevice += 1000;
                                    return;
                                }else{
                                    m_Listener.onGet_Device_State(new JSONObject(value), 2);
                                    m_Handler.removeMessages(1205);

                                }
                            }catch(Exception e) {
                                Logger.error(TAG + "WHAT__Shelly________nach_HTTP_sendDeviceStateReturn2 Fehler bei senden von HTTP_Request Get e:{}", String.valueOf(e));
                            }
                            break;



                        case 1213:  //obj enthält das Object der Unterschiedlichen Kommandos
                            try {
                                String my_IP = getLocalIpAddress();
                                String url = "http://" + my_IP + ":47111";
                                Logger.info(TAG +"setUrl:{}", url);
                                Feedback_inc_all feedback_inc_all = ((Feedback_inc_all) msg.obj);

                                if (feedback_inc_all.feedback != null) {
                                    url += "/" + new Gson().toJson(feedback_inc_all.feedback);
                                }else{
                                    url+="/sytaVik";
                                }
                                Http_Get(new URL("http://" + m_IP_Adresse + "/settings/" + feedback_inc_all.commado_setFeedback + url), 1214);
                            }catch(Exception e) {
                                Logger.error(TAG + "!!! Fehler bei SetUrls:{}", String.valueOf(e));
                            }
                            break;

                        // Generation 1 appends msg.obj to the device-type path. Generation 2 is
                        // handled only for "relay": arg1 is the switch id, and arg2 == 1 sends
                        // on=true while any other value sends false. Any other generation/type
                        // pair sends nothing, and no reply message is posted (-1).
                        case 1200:
                            try {
                                if (m_apiGen == 1) {
                                    Http_Get(new URL("http://" + m_IP_Adresse + "/" + m_Geraet_type + "/" + msg.obj), -1);
                                }else if(m_apiGen == 2 && m_Geraet_type.equals("relay")){
                                    String parameter = (msg.arg2 == 1) ? "true" : "false";
                                    Http_Get(new URL("http://" + m_IP_Adresse + "/rpc/Switch.Set?id="+msg.arg1+"&on="+ parameter), -1);
                                }
                            }catch(Exception e) {
                                Logger.error(TAG + "Error while setting values with HTTP e:{}", String.valueOf(e));
                            }
                            break;
                        case 1217:  // msg.obj wird an /settings angehängt
                            try {
                                Http_Get(new URL("http://" + m_IP_Adresse + "/settings" + msg.obj), -1);
                            }catch(MalformedURLException e) {
                                Logger.error(TAG + "WHAT__Shelly________nach_HTTP_Set_Parameters  value: {}  e:{}", msg.obj, e.getMessage());
                            }
                            break;


                        // A null body (failed or timed-out request) does nothing here, so the
                        // pending 1018 timeouts stay queued and eventually report the device
                        // unreachable; invalid JSON falls through to the outer catch.
                        case 1020:  // Return von Get zu State
                            String value = ((String) msg.obj);
                            if (value != null) {
                                Logger.debug(TAG + "Status antwort:{}", value);
                                m_Listener.onGet_State(new JSONObject(value));
                                m_Listener.onReachable(true);
                                m_Handler.removeMessages(1018);
                            }
                            Logger.debug(TAG + "WHAT__Shelly________nach_HTTP_getStateReturn End");
                            break;
                        // One-off poll; unlike 1207, it does not reschedule itself.
                        case 1201:

                            get_state();
                            break;
                        case 1018:  // keine Antwort innerhalb der Zeit
                            m_Listener.onReachable(false);
                            break;
                        case 1019:  // msg.obj: "IP::Telegramm"

                            Logger.debug(TAG +"Telegramm empfangen: {}  eigene IP: {}",msg.obj,m_IP_Adresse);
                            String erg []=((String)msg.obj).split("::");
                            if (erg.length == 2) {
                                if (erg[0].equals(m_IP_Adresse)) {
                                    get_state();
                                    Logger.debug(TAG +"Telegramm empfangen ----: {}",msg.obj);
                                }

                            }
                            break;
                        case 1210:
                            m_Listener.onTimer1_Allgemein_abgelaufen();

                            break;
                        // Sends one empty urls[] for each name at action indices 0 and 1, so two
                        // requests per name. This loop has no own try, so an error goes to the
                        // outer catch and the remaining names are skipped.
                        case 1215:  // msg.obj: Namen der Actions, deren URLs geleert werden
                            for (String name : (String[]) msg.obj) {
                                for (int index = 0; index < 2; index++) {
                                    Http_Get(new URL("http://" + m_IP_Adresse + "/settings/actions?index=" + index + "&name=" + name + "&urls[]="), -1);
                                }
                            }

                            break;
                        // Only an empty or null reply is logged; a non-empty reply is not
                        // inspected further.
                        case 1214:  // Antwort auf das Setzen der URLs
                            try {
                                String ergebnis = (String)msg.obj;
                                if(ergebnis == null || ergebnis.isEmpty()){
                                    Logger.warn(TAG +"setURL NOK :{}",ergebnis);
                                }
                            }catch(Exception e) {
                                Logger.error(TAG + "!!!!! Fehler bei SetUrls:{}", String.valueOf(e));
                            }

                            break;
                        case 1202:
                                Logger.info(TAG + "HTTP beenden");
                                // Removing every message and callback stops the poll, probe and
                                // timeout chains. Requests already running on their threads still
                                // post their replies afterwards.
                                m_Handler.removeCallbacksAndMessages( null );// Alles löschen
                             break;
                    }
                }catch (Exception e){
                    Logger.error(TAG + "!!!! Fehler bei Hauptswitch what:{}1   e:{}",msg.what, e.toString());
                }

            }
        };
        // Runs only on the first run(); the first poll comes after one full period, not
        // immediately.
        if (m_FirstTimeRun) {
            m_Listener.onFirstTime();
            if(m_time_update != 0)m_Handler.sendEmptyMessageDelayed(1207, m_time_update);
            m_FirstTimeRun = false;
        }
        Looper.loop();
        Logger.info(TAG +"HTTP beendet");
        m_Handler = null;
    }

    /**
     * Probes the device through /settings; its reply arrives as 1021, which can fall back to
     * GetDeviceInfo.
     */
    private void sendDeviceState() {
        String url;
        try {
            url ="http://" + m_IP_Adresse + "/settings";
            Logger.info(TAG +"1.HttpGet url: {}", url);
            Http_Get(new URL(url), 1021);

        }catch(Exception e) {
            Logger.error(TAG + "sendDeviceState Fehler bei senden von HTTP_Request Get e:{}", String.valueOf(e));
        }
    }

    /**
     * Chooses the status path by generation and expects the reply as 1020. For -1 it probes
     * instead. Any other value leaves the path empty, so the device root is requested.
     */
    private void get_state() {
        String url;
        try {
             url = "";
            if (m_apiGen == 1) {
                url = "/status";
            }else if(m_apiGen == 2) {
                url = "/rpc/Shelly.GetStatus";
            }else if(m_apiGen == -1){
                sendDeviceState();
                return;
                // Es wurde noch kein Gerät gefunden um welche Typ es sich handelt
            }
            url ="http://" + m_IP_Adresse + url;
            Http_Get(new URL(url), 1020);
        }catch(Exception e) {
            Logger.error(TAG + "get_state Fehler bei senden von HTTP_Request Get e:{}", String.valueOf(e));
        }
    }

    /**
     * Runs the request on a new thread with a 2000 ms read timeout and a 5000 ms connect timeout.
     * Any exception leaves value null, so callers receive null as the failure signal; whatErgebnis
     * -1 means no message is posted at all.
     */
    private void Http_Get(URL url, int whatErgebnis){
        try {
            Logger.debug(TAG + "Http_Get: {}", url);
            new BackgroundTask(url, 2000, 5000) {
                public void doInBackground() {
                    Logger.debug(TAG + "GetHttp url in Background: {}", url);
                    String value = null;
                    HttpURLConnection connection = null;
                    BufferedReader br = null;
                    try {
                        connection = (HttpURLConnection) url.openConnection();
                        // Below API 26 the body is read through url.openStream(), each line ending
                        // in "\n". From API 26 java.util.Base64 is available, so user info in the
                        // URL is sent as Basic authorization, and lines are joined with "\n" and
                        // no trailing newline.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            connection.setRequestMethod("GET");
                            connection.setReadTimeout(readTimeout);//milliseconds
                            connection.setConnectTimeout(connectTimeout) ; //milliseconds
                            connection.setDoOutput(true);
                            connection.setDoInput(true);
                            connection.connect();
                            br = new BufferedReader(new InputStreamReader(url.openStream()));
                            StringBuilder sb = new StringBuilder();
                            String output;
                            while ((output = br.readLine()) != null) {
                                sb.append(output).append("\n");
                            }
                            value = sb.toString();
                        } else {
                            connection.setReadTimeout(readTimeout);
                            connection.setConnectTimeout(connectTimeout);
                            if (url.getUserInfo() != null) {
                                // User info such as "user:pass" is Base64-encoded into the header
                                // value after "Basic ".
                                connection.setRequestProperty("Authorization", "Basic " + new String(Base64.getEncoder().encode(url.getUserInfo().getBytes())));
                            }
                            InputStream ins = connection.getInputStream();
                            final BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
                            value = reader.lines().collect(Collectors.joining("\n"));

                        }
                    } catch (Exception e) {
                        Logger.error(TAG + "!!!!! Fehler bei senden von HTTP_Request Get: {}   e:{} evt. Batteriebetiebenes Gerät", url, e.toString());

                    }finally {
                        if (connection != null) connection.disconnect();
                        if (br != null) {
                            try {
                                br.close();
                            } catch (IOException e) {
                                Logger.error(TAG + "!br.close()  e: {}", String.valueOf(e));
                            }
                        }
                    }
                    // Posted to the main-looper handler, so the reply is handled on the main
                    // thread; m_Handler must already be set by run().
                    if (whatErgebnis != -1) m_Handler.sendMessage(Message.obtain(null, whatErgebnis, value));
                }

            }.execute();
        }catch(Exception e) {
            Logger.error(TAG + "!!!!! Fehler bei senden bei Http_Get  e:{}", String.valueOf(e));
        }

    }



    /**
     * Must be called before run(), since run() calls onFirstTime on the listener.
     */
    void set_DevicesChangeListener(DevicesChangeListener DevicesChangeListener) {
        this.m_Listener = DevicesChangeListener;
    }

    /**
     * Ends polling and all pending requests of this device (message 1202).
     */
    public void alles_beenden() {
        // Needs run() to have created the handler.
        m_Handler.sendEmptyMessage(1202);
    }

    /**
     * Values from sytaVik (message 108), one slot per object, and which of them are new. Each
     * device class turns them into its own commands.
     */
    public void kommunikationsobjekt_empfangen(String[] komobj_wert, boolean[] komobj_on) {
    }










    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
     * none exists or the lookup throws; 1213 uses it as the callback host.
     */
    static public String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    String ipAddress = inetAddress.getHostAddress();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return ipAddress;
                    }
                }
            }
        } catch (Exception e)
        {
            Logger.error("Allgemeine_Routienen : Error bei herausfinden der eigenen IP-Adresse {}",String.valueOf(e));
        }
        return null;
    }

    /**
     * commado_setFeedback is the path after "/settings/". If feedback is null, "/sytaVik" is
     * used as the callback path.
     */
    public record Feedback_inc_all(String commado_setFeedback, Feedback  feedback) {
    }

    /**
     * Serialized by Gson into the callback path built in message 1213.
     */
    public record Feedback(int obcetID,String value) {
    }

    /**
     * Holds a URL and its timeouts; each execute() starts a new thread that runs doInBackground
     * once, with no pooling, cancellation or result object.
     */
    public abstract static class BackgroundTask {
        final URL url;
        final int readTimeout;
        final int connectTimeout;

        public BackgroundTask(URL url, int readTimeout, int connectTimeout) {
            this.url = url;
            this.readTimeout = readTimeout;
            this.connectTimeout = connectTimeout;
        }
        private void startBackground() {
            new Thread(()->{
                doInBackground();
            }).start();
        }
        public void execute() {
            startBackground();
        }

        public abstract void doInBackground();
    }
}
