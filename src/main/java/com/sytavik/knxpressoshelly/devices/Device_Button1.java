/*
 * Connects a single-button device to the service framework. The constructor maps the IP address to
 * ID and reads the battery send threshold. On first contact the listener registers the handler,
 * requests device status and, in steps of 100 ms, sends the two press-timing settings (1217) and
 * four action-URL setups (1213), each tied to one press object. Each state reply reports the press
 * event only the first time, reports battery level when it has moved by the threshold, and reports
 * WiFi RSSI every time. Reports go out through SendStatus as message 1204. An incoming object with
 * flag 0 set becomes an on/off command (1200).
 */
package com.sytavik.knxpressoshelly.devices;

import android.os.Message;

import com.sytavik.knxpressoshelly.IP_Adress_to_ID;
import com.sytavik.knxpressoshelly.MainApplication;
import com.sytavik.knxpressoshelly.R;
import com.sytavik.knxpressoshelly.ServiceFramework;

import org.json.JSONException;
import org.json.JSONObject;

public class Device_Button1 extends HTTP  {


    private final int m_ID;
    private final String[] m_parameter;
    private final ServiceFramework m_Service_Framework;


    private final String TAG = "Device_button1 : ";

    /**
     * Object numbers, used as indexes into the three object arrays below and as the Objekt
     * argument of SendStatus.
     */
    private static final int button1KurzerTastendruck  = 0;
    private static final int button1DoppelterKurzerTastendruck = 1;
    private static final int button1DreifacherKurzerTastendruck  = 2;
    private static final int button1LangerTastendruck  = 3;
    private static final int button1Batterie          = 4;
    private static final int button1WiFiRSSI          = 5;

    /**
     * Indexes into the parameter array. 0 to 4 are public, 5 to 7 are used only here.
     */
    private static final int button1_Parameter_SendediffernzBatterie  = 5;
    private static final int button1_Parameter_Zwischenzeit_kurzer_Tastendruck  = 6;
    private static final int button1_Parameter_Zeit_langer_Tastendruck  = 7;

    public final  static int button1_Parameter_IP_Adresse = 0;
    public final  static int button1_Parameter_Wert_kurzer_Tastendruck = 1;
    public final  static int button1_Parameter_Wert_doppelter_kurzer_Tastendruck = 2;
    public final  static int button1_Parameter_Wert_dreifacher_kurzer_Tastendruck = 3;
    public final  static int button1_Parameter_Wert_langer_Tastendruck = 4;


    /**
     * The name, type and flag arrays are parallel, one entry per object number 0 to 5.
     */
    private final int[] m_Objekt_Namen= {
            R.string.Objekt_Button1_0,
            R.string.Objekt_Button1_1,
            R.string.Objekt_Button1_2,
            R.string.Objekt_Button1_3,
            R.string.Objekt_Button1_4,
            R.string.Objekt_Button1_5
    };

    private final int[] m_Objekt_Typen =
    {    1,
         1,
         1,
         1,
         5,
         9
    };

    private final int[] m_Objekt_Flags =
    {   9,    // 0 kurzer tastendruck
        9,    // 1 zweifacher kurzer Tasterdruck
        9,    // 2 dreifacher kurzer Tastendruck
        9,    // 3 langer tastendruck
        11,   // 4 Batterie
        11    // 5 Wifi rssi
    };

    /**
     * Starting at -1000 makes the first battery value (at most 255) differ by more than any usual
     * threshold, so it is reported.
     */
    private float lastSendBatterie = -1000 ;
    private float differenzSendBatterie = 0;
    private boolean first  = true;  // beim Ersten mal wird ein Event geschickt !



    public Device_Button1(ServiceFramework service, int ID, String[] parameter, IP_Adress_to_ID iP_Adress_to_ID) {
        super(parameter[button1_Parameter_IP_Adresse], "0","relay", 1);
        iP_Adress_to_ID.setIP_Adr_ID(parameter[button1_Parameter_IP_Adresse], ID);
        set_DevicesChangeListener(new Listener_button1());

        m_ID = ID;
        m_parameter = parameter;
        m_Service_Framework = service;

        // If parsing fails, the threshold stays 0. Because abs(...) >= 0 always holds, every reply
        // then reports the battery.
        try {
            differenzSendBatterie = Float.parseFloat(parameter[button1_Parameter_SendediffernzBatterie]);

        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "Fehler beim konvertieren der Sendedifferenzen  e:{}",e.toString());
        }

    }

    public int[] get_Objekt_Namen() {return m_Objekt_Namen;}

    public int[] get_Objekt_Typen() { return m_Objekt_Typen ;}

    public int[] get_Objekt_Flags() {return m_Objekt_Flags;}

    public String[] get_Parameter() { return m_parameter;}

    public int get_ID() { return m_ID; }


    /**
     * Posts to the framework handler with the device ID in arg1, the object number in arg2 and the
     * text value as obj.
     */
    private void SendStatus(String Data, int Objekt) {
        m_Service_Framework.get_Handler().sendMessage(Message.obtain(null, 1204, m_ID, Objekt, Data));
    }


    private class Listener_button1 implements DevicesChangeListener {

        @Override
        public void onReachable(boolean Reachable) {

        }

        @Override
        public void onFirstTime() {
            m_Service_Framework.setHandleToWebServer(m_Handler);

            // The status query runs at once. The settings and action URLs follow at 100 ms steps,
            // so they reach the handler in this order.
            m_Handler.sendEmptyMessageDelayed(1207,0);          // Device Status abfragen

            m_Handler.sendMessageDelayed(Message.obtain(null, 1217,"?longpush_duration_ms_max="+m_parameter[button1_Parameter_Zeit_langer_Tastendruck]),100);

            m_Handler.sendMessageDelayed(Message.obtain(null, 1217,"?multipush_time_between_pushes_ms_max="+m_parameter[button1_Parameter_Zwischenzeit_kurzer_Tastendruck]),100);

            m_Handler.sendMessageDelayed(Message.obtain(null, 1213,new Feedback_inc_all("actions?index=0&enabled=true&name=shortpush_url&urls[]=",new Feedback (button1KurzerTastendruck,m_parameter[button1_Parameter_Wert_kurzer_Tastendruck]))),200);

            m_Handler.sendMessageDelayed(Message.obtain(null, 1213,new Feedback_inc_all("actions?index=0&enabled=true&name=double_shortpush_url&urls[]=",new Feedback (button1DoppelterKurzerTastendruck,m_parameter[button1_Parameter_Wert_doppelter_kurzer_Tastendruck]))),300);

            m_Handler.sendMessageDelayed(Message.obtain(null, 1213,new Feedback_inc_all("actions?index=0&enabled=true&name=triple_shortpush_url&urls[]=",new Feedback (button1DreifacherKurzerTastendruck,m_parameter[button1_Parameter_Wert_dreifacher_kurzer_Tastendruck]))),400);

            m_Handler.sendMessageDelayed(Message.obtain(null, 1213,new Feedback_inc_all("actions?index=0&enabled=true&name=longpush_url&urls[]=",new Feedback (button1LangerTastendruck,m_parameter[button1_Parameter_Wert_langer_Tastendruck]))),500);


        }

        @Override
        public void onTimer1_Allgemein_abgelaufen() {

        }

        @Override
        public void onTimer_send_Status_abgelaufen() {
        }

        @Override
        public void onGet_State(final JSONObject state) {
// Empfangene Daten analysieren und die Statuswerte weitermelden

            try {
                final JSONObject bat = state.getJSONObject("bat");
                final double percent = bat.getDouble("value");
                // Example: 40 % becomes 102.0, and 100 % becomes 255.0.
                final double value = percent * 2.55; // von 0-100% auf 0 - 255

                // first is cleared before the event is read, so if "inputs" is missing the
                // one-time report is lost, and the JSONException skips battery and RSSI for this
                // reply.
                if (first) {
                    first = false;
                    String event = state.getJSONArray("inputs").getJSONObject(0).getString("event");
                    // Any event other than S, SS, SSS or L sends nothing. Each case reports the
                    // configured value for that press pattern on its own object.
                    switch(event)
                    {
                        case "S":
                        SendStatus(m_parameter[button1_Parameter_Wert_kurzer_Tastendruck],button1KurzerTastendruck);
                        break;
                        case "SS":
                        SendStatus(m_parameter[button1_Parameter_Wert_doppelter_kurzer_Tastendruck],button1DoppelterKurzerTastendruck);

                        break;
                        case "SSS":
                        SendStatus(m_parameter[button1_Parameter_Wert_dreifacher_kurzer_Tastendruck],button1DreifacherKurzerTastendruck);

                        break;
                        case "L":
                        SendStatus(m_parameter[button1_Parameter_Wert_langer_Tastendruck],button1LangerTastendruck);

                        break;
                    }
                }
                // Example: with threshold 10, last sent 102.0 and now 94.35, the difference 7.65
                // is below 10 and nothing is sent. At 89.25 the difference 12.75 is sent and
                // stored.
                if(Math.abs(lastSendBatterie - value) >= differenzSendBatterie) {
                    SendStatus(Double.toString(value), button1Batterie);
                    lastSendBatterie = (float) value;
                }
                final JSONObject wifi_sta = state.getJSONObject("wifi_sta");
                final double rssi = wifi_sta.getDouble("rssi");
                // RSSI has no threshold and is reported on every successful reply.
                SendStatus(Double.toString(rssi), button1WiFiRSSI);


            }
            catch (JSONException e) {
                MainApplication.Logger.error(TAG + "onGet_State  e:{}",e.toString());
            }
        }

        @Override
        public void onGet_Device_State(JSONObject Data, int Typ) {

        }

    }


    public void alles_beenden() {
        m_Handler.sendEmptyMessage(1202);
    }


    public void kommunikationsobjekt_empfangen(String Data[], boolean Flag[])
    {
        // Only object 0 is checked. "1" switches on, and any other value switches off.
        if(Flag[0])
        {
            if (Data[0].equals("1"))
            {
                toggleChannelX(1);
            }
            else
            {
                toggleChannelX(0);
            }

        }
    }
    private void toggleChannelX(int onoff) {
        try {
            String command;
            if (onoff ==1) command = "0?turn=on";
            else command = "0?turn=off";
            m_Handler.sendMessage(Message.obtain(null, 1200, command));
        }
        catch (Exception e) {
            MainApplication.Logger.error(TAG + "set ein aus   e:{}",e.toString());
        }
    }


}
