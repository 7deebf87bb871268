/*
 * Reads a motion sensor's JSON state and forwards motion, vibration, temperature, brightness,
 * battery and Wi-Fi as six numbered objects to the service framework's handler. The constructor
 * records the address-to-ID mapping, registers Listener_Motion_ and parses the battery send
 * difference. onFirstTime passes m_Handler to the framework and schedules message 1207 after 500
 * ms. It then schedules four action messages 420 ms apart starting at 840 ms, each paired with a
 * Feedback of object index and value. SendStatus keeps the last text per object in saveValue and
 * drops repeats, so a value goes out only when it changes.
 */
package com.sytavik.knxpressoshelly.devices;

import android.os.Message;

import com.sytavik.knxpressoshelly.IP_Adress_to_ID;
import com.sytavik.knxpressoshelly.MainApplication;
import com.sytavik.knxpressoshelly.R;
import com.sytavik.knxpressoshelly.ServiceFramework;

import org.json.JSONException;
import org.json.JSONObject;

public class Device_Shelly_Motion2 extends HTTP {

    private final String TAG = getClass().getName() + " : ";

    /**
     * Parameter positions: 0 is the address passed to the superclass and to the ID map, and 1 is
     * the battery send difference.
     */
    public static final int Motion__Parameter_IP_Adresse = 0;
    private static final int Motion__Parameter_SendediffernzBatterie = 1;

    private final int m_ID;
    private final String[] m_parameter;
    private final ServiceFramework m_Service_Framework;

    /**
     * Object indices, used as the SendStatus arg2, as Feedback indices and as saveValue slots.
     */
    private final static int Motion_Bewegung = 0;
    private final static int Motion_Vibration = 1;
    private final static int Motion_Temperatur = 2;
    private final static int Motion_Helligkeit = 3;
    private final static int Motion_Batterie = 4;
    private final static int Motion_WiFi= 5;
    private final static int Motion_Letzter= 6;

    /**
     * Parallel six-entry arrays, where entry i describes object index i.
     */
    private final int[] m_Objekt_Namen = {R.string.Objekt_Motion__0
            , R.string.Objekt_Motion__1,R.string.Objekt_Motion__2
            , R.string.Objekt_Motion__3,R.string.Objekt_Motion__4,R.string.Objekt_Motion__5};
    private final int[] m_Objekt_Typen = {1, 1, 9, 9, 5, 9};
    private final int[] m_Objekt_Flags = { 0x0B, 0x0B, 0x0B, 0x0B, 0x0B, 0x0B};

    /**
     * A non-negative scaled reading b gives a first difference of 1000 + b, so any send difference
     * up to 1000 lets the first reading through.
     */
    private float lastSendBatterie = -1000f;
    /**
     * Stays 0 on a parse failure, which leaves only the equality check in SendStatus to hold back
     * battery repeats.
     */
    private float differenzSendBatterie = 0f;
    /**
     * Last text sent for each object index 0..5; an entry is null until that object is first sent.
     */
    private final String[] saveValue = new String[6];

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
     * Parameter needs entry 0. A missing or non-numeric entry 1 is caught and only logged, and the
     * send difference then stays 0.
     */
    public Device_Shelly_Motion2(ServiceFramework service_framework, int Device_ID, String[] Parameter, IP_Adress_to_ID ip_adresse_to_id) {

       super(Parameter[Motion__Parameter_IP_Adresse], "0", "0", 1);

       // Maps Parameter[0] to Device_ID in ip_adresse_to_id.
       ip_adresse_to_id.setIP_Adr_ID(Parameter[Motion__Parameter_IP_Adresse],Device_ID);

        set_DevicesChangeListener(new Listener_Motion_());

        m_ID = Device_ID;
        m_parameter = Parameter;
        m_Service_Framework = service_framework;

        try {
           differenzSendBatterie = Float.parseFloat(Parameter[Motion__Parameter_SendediffernzBatterie]);
        }catch (Exception e){
            MainApplication.Logger.error("{}Fehler beim konvertieren der Sendedifferenzen  e:{}",TAG,e.toString());
        }

   }

    /**
     * Equal text for the same object returns early, e.g. two readings that both give "21.5" for
     * temperature produce one message. saveValue is updated only after posting.
     */
    private void SendStatus(String sendValue, int Objekt){

        // Nur bei geändertem Wert senden
        if (saveValue[Objekt] !=null && saveValue[Objekt].equals(sendValue))
            return;

        m_Service_Framework.get_Handler().sendMessage(Message.obtain(null,1204,
                m_ID,Objekt,sendValue));

        saveValue[Objekt] = sendValue;
    }

    private class Listener_Motion_ implements DevicesChangeListener {
        @Override
        public void onFirstTime() {

            // Hands m_Handler, which is used here but not declared in this class, to the framework
            // before anything is scheduled.
            m_Service_Framework.setHandleToWebServer(m_Handler);

            // Motion
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213,
                    new Feedback_inc_all("actions?index=0&name=motion_off&urls[0][int]=0000-0000&urls[0][url]=",
                            new Feedback(Motion_Bewegung,"0"))), 840);

            // Vibration
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213,
                    new Feedback_inc_all("actions?index=0&name=tamper_alarm_on&urls[0][int]=0000-0000&urls[0][url]=",
                            new Feedback(Motion_Vibration,"1"))), 1260);

            // The second Feedback argument is the value for that event.
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213,
                    new Feedback_inc_all("actions?index=0&name=tamper_alarm_off&urls[0][int]=0000-0000&urls[0][url]=",
                            new Feedback(Motion_Vibration,"0"))), 1680);

            // The delays of 840, 1260, 1680 and 2100 ms space the four action messages 420 ms
            // apart, and motion_on comes last.
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213,
                    new Feedback_inc_all("actions?index=0&name=motion_on&urls[0][int]=0000-0000&urls[0][url]=",
                            new Feedback(Motion_Bewegung,"1"))), 2100);

             // Scheduled at 500 ms, so this message falls due before any of the action messages.
             m_Handler.sendEmptyMessageDelayed(1207,500);

        }

        @Override
        public void onGet_State(JSONObject State) {

            double temperatur = 0;
            double helligkeit = 0;

            try {

                // Batterie
                JSONObject ja_obj = State.optJSONObject("bat");
                // Unlike the other sensors, a missing "bat" is skipped here rather than aborting
                // the call. A reading must still pass both the send difference and the change
                // check in SendStatus.
                if (ja_obj != null) {
                    double batterie = ja_obj.getDouble("value") * 2.55d;

                    if (Math.abs(lastSendBatterie - batterie) >= differenzSendBatterie) {

                        SendStatus(Double.toString(batterie), Motion_Batterie);
                        lastSendBatterie = (float) batterie;
                    }
                }

                // Bewegung/ Vibration
                ja_obj = State.optJSONObject("sensor");
                // Motion and vibration are sent only when the sensor block is valid. A missing
                // motion or vibration key throws and skips the remaining readings.
                if (ja_obj != null && ja_obj.getBoolean("is_valid")) {

                    boolean bewegung = ja_obj.getBoolean("motion");
                    SendStatus((bewegung)? "1":"0",Motion_Bewegung);

                    boolean vibration = ja_obj.getBoolean("vibration");
                    SendStatus((vibration)? "1":"0",Motion_Vibration);

                }

                // Temperatur
                ja_obj = State.optJSONObject("tmp");
                // Temperature needs a valid "tmp"; if it is absent, temperatur stays 0 for the
                // log.
                if (ja_obj != null && ja_obj.getBoolean("is_valid")) {
                     temperatur = ja_obj.getDouble("value");
                    SendStatus(Double.toString(temperatur),Motion_Temperatur);
                }

                // Helligkeit
                ja_obj = State.optJSONObject("lux");
                // Brightness has no validity flag and is sent whenever "lux" exists.
                if (ja_obj != null){

                    helligkeit = ja_obj.getDouble("value");
                    SendStatus(Double.toString(helligkeit),Motion_Helligkeit);
                }

               // WiFi
                ja_obj = State.optJSONObject("wifi_sta");
                // No length check is made here, so a "wifi_sta" without "rssi" throws into the
                // catch.
                if (ja_obj != null) {

                    double wifi = ja_obj.getDouble("rssi");
                    SendStatus(Double.toString(wifi),Motion_WiFi);
                }

                MainApplication.Logger.info("{}Temperatur: {}   Helligkeit: {}",
                        TAG, temperatur, helligkeit);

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
     * Logs only the first entries; empty arrays throw.
     */
    public void kommunikationsobjekt_empfangen(String[] komobj_wert, boolean[] komobj_on) {
        MainApplication.Logger.info("{}kommunikationsobjekt_empfangen {}  {}",TAG,komobj_wert[0],komobj_on[0]);
    }

}
