/*
 * Reads a humidity and temperature sensor's JSON state and forwards temperature, humidity, battery
 * and Wi-Fi as four numbered objects to the service framework's handler. The constructor registers
 * Listener_HundT_ and parses the battery send difference from parameter 3. onFirstTime passes
 * m_Handler to the framework and queues temperature and humidity threshold requests built from
 * parameters 1 and 2. It also queues report_url action messages and schedules message 1207 after
 * 500 ms. onGet_State then sends each reading through SendStatus, with battery held back until it
 * has moved by at least the send difference.
 */
package com.sytavik.knxpressoshelly.devices;

import android.os.Message;

import com.sytavik.knxpressoshelly.MainApplication;
import com.sytavik.knxpressoshelly.R;
import com.sytavik.knxpressoshelly.ServiceFramework;

import org.json.JSONException;
import org.json.JSONObject;

public class Device_Shelly_H_T extends HTTP {

    private final String TAG = getClass().getName() + " : ";

    /**
     * Parameter positions: 0 goes to the superclass, 1 and 2 become URL thresholds in onFirstTime,
     * and 3 is the battery send difference.
     */
    public static final int HundT__Parameter_IP_Adresse = 0;
    private static final int HundT__Parameter_SendediffernzTemperatur = 1;
    private static final int HundT__Parameter_SendediffernzFeuchte = 2;
    private static final int HundT__Parameter_SendediffernzBatterie = 3;

    private final int m_ID;
    private final String[] m_parameter;
    private final ServiceFramework m_Service_Framework;

    /**
     * Object indices, used as the SendStatus arg2 and as positions in the four-entry parallel
     * arrays below.
     */
    private final static int HundT_Temperatur = 0;
    private final static int HundT_Feuchte = 1;
    private final static int HundT_Batterie = 2;
    private final static int HundT_WiFi = 3;
    private final int[] m_Objekt_Namen = {R.string.Objekt_HundT__0
            , R.string.Objekt_HundT__1,R.string.Objekt_HundT__2
            , R.string.Objekt_HundT__3};
    private final int[] m_Objekt_Typen = {9, 9, 5, 9};
    private final int[] m_Objekt_Flags = { 0x0B, 0x0B, 0x0B, 0x0B};

    /**
     * A non-negative scaled reading b gives a first difference of 1000 + b, so the first reading
     * passes any send difference up to 1000.
     */
    private float lastSendBatterie = -1000f;
    /**
     * Left at 0 when parsing fails, so every battery reading is then sent.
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
     * Parameter needs entry 0 here. A missing or non-numeric entry 3 is caught and logged, but
     * entries 1 and 2 are read unguarded in onFirstTime.
     */
    public Device_Shelly_H_T(ServiceFramework service_framework, int Device_ID, String[] Parameter) {

       super(Parameter[HundT__Parameter_IP_Adresse], "0", "0", 1);

        set_DevicesChangeListener(new Listener_HundT_());

        m_ID = Device_ID;
        m_parameter = Parameter;
        m_Service_Framework = service_framework;

        try {
           differenzSendBatterie = Float.parseFloat(Parameter[HundT__Parameter_SendediffernzBatterie]);
        }catch (Exception e){
            MainApplication.Logger.error("{}Fehler beim konvertieren der Sendedifferenzen  e:{}",TAG,e.toString());
        }

   }

    /**
     * Posts message 1204 carrying the device ID, the object index and the value text. Every call
     * posts a message, with no change check.
     */
    private void SendStatus(String sendValue, int Objekt){
        m_Service_Framework.get_Handler().sendMessage(Message.obtain(null,1204,
                m_ID,Objekt,sendValue));
    }

    private class Listener_HundT_ implements DevicesChangeListener {
        @Override
        public void onFirstTime() {

            // Hands m_Handler, which this class uses but does not declare, to the framework before
            // the setup messages are queued on it.
            m_Service_Framework.setHandleToWebServer(m_Handler);

            // Temperatur
            m_Handler.sendMessage(Message.obtain(null,1217,
                    "/sensors?temperature_threshold=" + m_parameter[HundT__Parameter_SendediffernzTemperatur]));

            // Feuchte
            m_Handler.sendMessage(Message.obtain(null,1217,
                    "/sensors?humidity_threshold=" + m_parameter[HundT__Parameter_SendediffernzFeuchte]));

            m_Handler.sendMessage(Message.obtain(null,1213,
                    new Feedback_inc_all("actions?index=0&name=report_url&enabled=true&urls[]=",null)));

            m_Handler.sendMessage(Message.obtain(null,1213,
                    new Feedback_inc_all("actions?index=0&name=report_url&enabled=true&urls[]=",null)));

            m_Handler.sendEmptyMessageDelayed(1207,500);

        }

        @Override
        public void onGet_State(JSONObject State) {

            double temperatur = 0;
            double feuchte = 0;

            try {

                // Battrie
                double batterie = State.getJSONObject("bat").getDouble("value") * 2.55d;

                // A missing "bat" throws in the line above and skips all later readings for this
                // call. With a send difference of 5, a reading of about 102 after a send of about
                // 100 is held back.
                if (Math.abs(lastSendBatterie - batterie)  >= differenzSendBatterie) {

                    SendStatus(Double.toString(batterie), HundT_Batterie);
                    lastSendBatterie = (float) batterie;
                }

                // Temperatur/Feuchte
                JSONObject ja_obj = State.optJSONObject("tmp");
                // Humidity is nested under this check, so it is sent only when "tmp" exists and is
                // valid. A "tmp" without is_valid throws and skips Wi-Fi.
                if (ja_obj != null && ja_obj.getBoolean("is_valid")) {

                    if  (ja_obj.length() > 0) {

                        temperatur = ja_obj.getDouble("value");

                        SendStatus(Double.toString(temperatur), HundT_Temperatur);
                    }

                    // hum is read from the top-level state, not from inside tmp.
                    JSONObject hum_obj = State.optJSONObject("hum");
                    if (hum_obj != null && hum_obj.length() > 0) {

                        feuchte = hum_obj.getDouble("value");
                        SendStatus(Double.toString(feuchte), HundT_Feuchte);
                    }
                }
                // WiFi Signal
                ja_obj = State.optJSONObject("wifi_sta");
                // The RSSI is sent as a double string, e.g. -70 becomes "-70.0".
                if (ja_obj != null && ja_obj.length() > 0) {

                    double wifi = ja_obj.getDouble("rssi");

                    SendStatus(Double.toString(wifi),HundT_WiFi);
                }

                // Readings not received in this call are logged as 0.
                MainApplication.Logger.info("{}Temperatur: {}   Feuchte: {}",
                        TAG, temperatur, feuchte);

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
     * Logs only index 0 of each array; empty arrays throw.
     */
    public void kommunikationsobjekt_empfangen(String[] komobj_wert, boolean[] komobj_on) {
        MainApplication.Logger.info("{}kommunikationsobjekt_empfangen {}  {}",TAG,komobj_wert[0],komobj_on[0]);
    }

}
