/*
 * Reads a flood sensor's JSON state and forwards its water, temperature, battery and Wi-Fi
 * readings as four numbered objects to the service framework's handler. The constructor registers
 * Listener_Flood_ as the change listener and parses the battery send difference. onFirstTime then
 * passes m_Handler to the framework, queues a temperature threshold request and three action URL
 * messages, and schedules message 1207 after 500 ms. Each onGet_State call pushes readings through
 * SendStatus. Battery is sent only once it has moved by at least the send difference since the
 * last battery send.
 */
package com.sytavik.knxpressoshelly.devices;

import android.os.Message;

import com.sytavik.knxpressoshelly.MainApplication;
import com.sytavik.knxpressoshelly.R;
import com.sytavik.knxpressoshelly.ServiceFramework;

import org.json.JSONException;
import org.json.JSONObject;

public class Device_Shelly_Flood extends HTTP {

    private final String TAG = getClass().getName() + " : ";

    /**
     * Positions in the Parameter array: 0 goes to the superclass, 1 is appended to the temperature
     * threshold request in onFirstTime, and 2 is parsed as the battery send difference.
     */
    public static final int Flood__Parameter_IP_Adresse = 0;
    private static final int Flood__Parameter_SendediffernzTemperatur = 1;
    private static final int Flood__Parameter_SendediffernzBatterie = 2;

    private final int m_ID;
    private final String[] m_parameter;
    private final ServiceFramework m_Service_Framework;

    /**
     * Object indices: each is the arg2 of a SendStatus message and the position of that object in
     * the three parallel four-entry arrays below.
     */
    private final static int Flood_Wasser = 0;
    private final static int Flood_Temperatur = 1;
    private final static int Flood_Batterie = 2;
    private final static int Flood_WiFi = 3;
    private final int[] m_Objekt_Namen = {R.string.Objekt_Shelly_Flood__0
            , R.string.Objekt_Shelly_Flood__1,R.string.Objekt_Shelly_Flood__2
            , R.string.Objekt_Shelly_Flood__3};
    private final int[] m_Objekt_Typen = {1, 9, 5, 9};
    private final int[] m_Objekt_Flags = { 0x0B, 0x0B, 0x0B, 0x0B};

    /**
     * Any non-negative scaled reading b gives a first difference of |-1000 - b| = 1000 + b, so the
     * first reading passes any send difference up to 1000.
     */
    private float lastSendBatterie = -1000f;
    /**
     * Stays 0 if parsing fails, and then every battery reading is sent, since any absolute
     * difference is at least 0.
     */
    private float differenzSendBatterie = 0f;

    public int[] get_Objekt_Namen() {
        return m_Objekt_Namen;
    }

    public int[] get_Objekt_Typen() {
        return m_Objekt_Typen;
    }

    public int[] get_Objekt_Flags() {
        return m_Objekt_Flags;
    }

    public String[] get_Parameter(){return m_parameter;}

    public int get_ID(){return m_ID;}

    /**
     * Parameter must be non-null and have entry 0. Entry 2 is read inside the try, so a short
     * array or a non-numeric value only logs an error. Entry 1 is read later in onFirstTime with
     * no guard.
     */
    public Device_Shelly_Flood(ServiceFramework service_framework, int Device_ID, String[] Parameter) {

        super(Parameter[Flood__Parameter_IP_Adresse], "0", "0", 1);

        set_DevicesChangeListener(new Listener_Flood_());

        m_ID = Device_ID;
        m_parameter = Parameter;
        m_Service_Framework = service_framework;

        try {
            differenzSendBatterie = Float.parseFloat(Parameter[Flood__Parameter_SendediffernzBatterie]);

        }catch (Exception e){
            MainApplication.Logger.error("{}Fehler beim konvertieren der Sendedifferenzen  e:{}",TAG,e.toString());
        }

    }

    /**
     * Posts message 1204 with the device ID as arg1, the object index as arg2 and the value text
     * as obj. Nothing is compared here, so every call posts a message.
     */
    private void SendStatus(String sendValue, int Objekt){
        m_Service_Framework.get_Handler().sendMessage(Message.obtain(null,1204,
                m_ID,Objekt,sendValue));
    }

    private class Listener_Flood_ implements DevicesChangeListener {
        @Override
        public void onFirstTime() {

            // Hands m_Handler, which this class uses but does not declare, to the framework before
            // the setup messages are queued on it.
            m_Service_Framework.setHandleToWebServer(m_Handler);
            // Temperatur
            m_Handler.sendMessage(Message.obtain(null,1217,
                    "/sensors?temperature_threshold=" + m_parameter[Flood__Parameter_SendediffernzTemperatur]));

            // Wasser
            m_Handler.sendMessage(Message.obtain(null,1213,
                    new Feedback_inc_all("actions?index=0&name=report_url&enabled=true&urls[]=",null)));

            m_Handler.sendMessage(Message.obtain(null,1213,
                    new Feedback_inc_all("actions?index=0&name=flood_detected_url&enabled=true&urls[]=",null)));

            m_Handler.sendMessage(Message.obtain(null,1213,
                    new Feedback_inc_all("actions?index=0&name=flood_gone_url&enabled=true&urls[]=",null)));

            // State abholen
            m_Handler.sendEmptyMessageDelayed(1207,500);

        }

        @Override
        public void onGet_State(JSONObject State) {

            double temperatur = 0;
            boolean wasser = true;

            try {

                // A missing "bat" makes getJSONObject throw, which jumps to the catch and skips
                // temperature, flood and Wi-Fi for this call. The value is scaled by 2.55, e.g. a
                // value of 40 becomes about 102.
                double batterie = State.getJSONObject("bat").getDouble("value") * 2.55d;

                if (Math.abs(lastSendBatterie - batterie)  >= differenzSendBatterie) {

                    SendStatus(Double.toString(batterie), Flood_Batterie);
                    lastSendBatterie = (float) batterie;
                }

                // Temperature is sent only when "tmp" is a non-empty object whose is_valid is
                // true; otherwise temperatur stays 0 for the log line.
                JSONObject ja_obj = State.optJSONObject("tmp");
                if (ja_obj != null && ja_obj.length() > 0) {
                    if (ja_obj.getBoolean("is_valid")) {
                        temperatur = ja_obj.getDouble("value");

                        SendStatus(Double.toString(temperatur), Flood_Temperatur);
                    }
                }

                // These flags are read from the top-level state. A missing is_valid or flood key
                // throws and skips the Wi-Fi step, and flood is sent as "1" or "0".
                if (State.getBoolean("is_valid")) {

                    wasser = State.getBoolean("flood");

                    SendStatus(wasser?"1":"0",Flood_Wasser);
                }

                // WiFi Signal
                ja_obj = State.optJSONObject("wifi_sta");
                // The RSSI is forwarded as a double string, e.g. -67 becomes "-67.0".
                if (ja_obj != null && ja_obj.length() > 0) {

                    double wifi = ja_obj.getDouble("rssi");

                    SendStatus(Double.toString(wifi),Flood_WiFi);
                }

                MainApplication.Logger.info("{}Temperatur: {}   Wasser: {}",
                        TAG, temperatur, wasser?"Wasser":"kein Wasser");

            } catch (JSONException e) {
                MainApplication.Logger.error("{}onGet_State  e:{}",TAG,e.toString());
            }

        }

        @Override
        public void onReachable(boolean reachable) {

        }

        @Override
        public void onGet_Device_State(JSONObject State, int Flag) {

        }

        @Override
        public void onTimer1_Allgemein_abgelaufen() {

        }

        @Override
        public void onTimer_send_Status_abgelaufen() {

        }

    }

    /**
     * Posts an empty message 1202 to m_Handler.
     */
    public void alles_beenden(){
        m_Handler.sendEmptyMessage(1202);
    }

    /**
     * Only logs the first value and flag; empty arrays throw ArrayIndexOutOfBoundsException.
     */
    public void kommunikationsobjekt_empfangen(String[] komobj_wert, boolean[] komobj_on) {
        MainApplication.Logger.info("{}kommunikationsobjekt_empfangen {}  {}",TAG,komobj_wert[0],komobj_on[0]);
    }

}
