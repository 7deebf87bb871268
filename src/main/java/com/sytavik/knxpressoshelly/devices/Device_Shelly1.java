/*
 * Connects a relay device with a power meter, up to three temperature sensors and one humidity
 * sensor to the service framework. The constructor maps the IP address to ID, passes the update
 * time to HTTP and parses four send thresholds. On first contact the listener registers the
 * handler, configures four action URLs whose Feedback targets the output-state and button objects,
 * then requests status. Each state reply reports relay state once, and power, temperatures,
 * humidity and RSSI whenever they moved by their threshold. Reachability changes are reported as
 * "1" or "0". Object 0 set to "1" or anything else becomes a turn on/off command.
 */
package com.sytavik.knxpressoshelly.devices;

import android.os.Message;

import com.sytavik.knxpressoshelly.IP_Adress_to_ID;
import com.sytavik.knxpressoshelly.MainApplication;
import com.sytavik.knxpressoshelly.R;
import com.sytavik.knxpressoshelly.ServiceFramework;

import org.json.JSONArray;
import org.json.JSONObject;

public class Device_Shelly1 extends HTTP  {

    private final String[] m_parameter;
    private final int m_ID;
    private final ServiceFramework m_Service_Framework;

    private final String TAG = "Device_shelly1 : ";

    /**
     * Object numbers 5 and 6 have no constant of their own. They are reached as shelly1Temperatur1
     * + 1 and + 2.
     */
    private static final int shelly1setChannel1                 = 0;
    private static final int shelly1Channel1Status               = 1;
    private static final int shelly1Button                     = 2;
    private static final int shelly1Leistung                  = 3;
    private static final int shelly1Temperatur1               = 4;
    private static final int shelly1Feuchte                   = 7;
    private static final int shelly1WiFi_rssi                 = 8;
    private static final int shelly1Reachable                 = 9;

    private static final int Shelly1_Parameter_UpdatTime      = 1;
    private static final int Shelly1_Parameter_SendediffernzPower       = 2;
    private static final int Shelly1_Parameter_SendediffernzTemperatur       = 3;
    private static final int Shelly1_Parameter_SendediffernzFeuchte       = 4;
    private static final int Shelly1_Parameter_SendediffernzWIFI       = 5;

    public final static int Shelly1_Parameter_IP_Adresse = 0;

    /**
     * Parallel arrays indexed by object number 0 to 9. Flag 29 appears only on the writable object
     * 0.
     */
    private final int[] m_Objekt_Namen =
    {
            R.string.Objekt_Shelly1_0,
            R.string.Objekt_Shelly1_1,
            R.string.Objekt_Shelly1_2,
            R.string.Objekt_Shelly1_3,
            R.string.Objekt_Shelly1_4,
            R.string.Objekt_Shelly1_5,
            R.string.Objekt_Shelly1_6,
            R.string.Objekt_Shelly1_7,
            R.string.Objekt_Shelly1_8,
            R.string.Objekt_Shelly1_9
    };

    private final  int[] m_Objekt_Typen =
    {
            1,
            1,
            1,
            9,
            9,
            9,
            9,
            9,
            9,
            1
    };

    private  final  int[] m_Objekt_Flags =
    {
            29 , // 0. Channel 1 Setzen
            11 , // 1. Aktueller Status Channel 1
            11 , // 2. Button Channel 1
            11 , // 3. Leistungsanzeige
            11 , // 4. Temperaturanzeige 1
            11 , // 5. Temperaturanzeige 2
            11 , // 6. Temperaturanzeige 3
            11 , // 7. Feuchte
            11 , // 8. Wifi rssi
            11   // 9. Shelly erreichbar ?
    };


    private boolean first = true;
    /**
     * The starting values differ enough from real readings that the first reading is normally
     * sent. Humidity starts at -1, so the -999 used for "no sensor" differs by 998 and is
     * reported.
     */
    private float lastSendPower        = -1000; // normal müsste sich beim erst mal senden eh was ändern
    private final float[]  lastSendTemperatur = {-1000,-1000,-1000};
    private float lastSendfeuchte      = -1;
    private float lastSendWIFI         = -1000;

    private float differenzSendPower        =  0;
    private float differenzSendTemperatur   =  0;
    private float differenzSendFeuchte      =  0;
    private float differenzSendWIFI         =  0;


    public Device_Shelly1(ServiceFramework service, int ID, String[] parameter, IP_Adress_to_ID iP_Adress_to_ID) {
        super(parameter[Shelly1_Parameter_IP_Adresse], parameter[Shelly1_Parameter_UpdatTime], "relay", 1);

        iP_Adress_to_ID.setIP_Adr_ID(parameter[Shelly1_Parameter_IP_Adresse], ID);
        set_DevicesChangeListener(new Listener_shelly1());

        m_ID = ID;
        m_parameter = parameter;
        m_Service_Framework = service;
        // Commas become dots, so "0,5" parses as 0.5. A failure stops at that parameter, and the
        // remaining thresholds stay 0, which reports every reading because abs(...) >= 0 always
        // holds.
        try {
            differenzSendPower = Float.parseFloat(parameter[Shelly1_Parameter_SendediffernzPower].replace(",", "."));

            differenzSendTemperatur = Float.parseFloat(parameter[Shelly1_Parameter_SendediffernzTemperatur].replace(",", "."));

            differenzSendFeuchte = Float.parseFloat(parameter[Shelly1_Parameter_SendediffernzFeuchte].replace(",", "."));

            differenzSendWIFI = Float.parseFloat(parameter[Shelly1_Parameter_SendediffernzWIFI].replace(",", "."));

        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "Fehler beim konvertieren der Sendedifferenzen  e:{}",String.valueOf(e));
        }

    }

    public int[] get_Objekt_Namen() {return m_Objekt_Namen;}

    public int[] get_Objekt_Typen() { return m_Objekt_Typen ;}

    public int[] get_Objekt_Flags() {return m_Objekt_Flags;}

    public String[] get_Parameter() { return m_parameter;}

    public int get_ID() { return m_ID; }


    private void SendStatus(String Data, int Objekt) {
        m_Service_Framework.get_Handler().sendMessage(Message.obtain(null, 1204, m_ID, Objekt, Data));
    }



    private class Listener_shelly1 implements DevicesChangeListener {
        /**
         * "---" never equals "0" or "1", so the first reachability call always reports. After
         * that, only changes are sent.
         */
        String lastSendReachable = "---";

        @Override
        public void onReachable(boolean Reachable) {
            String temp;
            if (Reachable) temp="1";
                else temp="0";

            if (!lastSendReachable.equals(temp)) {
                SendStatus(temp,shelly1Reachable);
                lastSendReachable = temp;
            }
        }

        @Override
        public void onFirstTime() {
            m_Service_Framework.setHandleToWebServer(m_Handler);




            // The four setups are spaced 100 ms apart. Off and on output events feed object 1, and
            // button on and off feed object 2.
            m_Handler.sendMessageDelayed(Message.obtain(null,1213, new Feedback_inc_all("actions?index=0&name=out_off_url&enabled=true&urls[]=", new Feedback(shelly1Channel1Status,"0"))),0);
            m_Handler.sendMessageDelayed(Message.obtain(null,1213, new Feedback_inc_all("actions?index=0&name=out_on_url&enabled=true&urls[]=", new Feedback(shelly1Channel1Status,"1"))),100);
            m_Handler.sendMessageDelayed(Message.obtain(null,1213, new Feedback_inc_all("actions?index=0&name=btn_on_url&enabled=true&urls[]=", new Feedback(shelly1Button,"1"))),200);
            m_Handler.sendMessageDelayed(Message.obtain(null,1213, new Feedback_inc_all("actions?index=0&name=btn_off_url&enabled=true&urls[]=", new Feedback(shelly1Button,"0"))),300);

            // The status request comes after the four setups.
            m_Handler.sendEmptyMessageDelayed(1207, 500); // Status vom Device anfordern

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
                JSONObject ext_temperature = state.getJSONObject("ext_temperature");
                final double[] temperatur = {-999,-999,-999};
                // Sensors "0" to "2" are read in order. The first missing sensor ends the loop,
                // leaving it and any later ones at -999.
                for (int a = 0;a < 3;a++){
                    try {
                        JSONObject sensor = ext_temperature.getJSONObject(Integer.toString(a));
                        temperatur[a] = sensor.getDouble("tC");
                    } catch (Exception ignored) {
                        break;     // weitere Fühler werden nicht mehr abgefragt
                    }
                }

                final JSONObject ext_humidity = state.getJSONObject("ext_humidity");
                double feuchte = -999;
                // A missing humidity sensor leaves -999. A missing ext_temperature, ext_humidity,
                // meters or wifi_sta object throws instead and skips the whole reply.
                try {
                    JSONObject humidity_sensor = ext_humidity.getJSONObject("0");
                    feuchte = humidity_sensor.getDouble("hum");
                } catch (Exception ignored) {        }

                final JSONArray meters = state.getJSONArray("meters");
                // Only the first meter is read. Power is used further on only when its is_valid
                // flag is true.
                final double power = meters.optJSONObject(0).getDouble("power");

                final boolean power_valid = meters.optJSONObject(0).getBoolean("is_valid");

                final JSONObject wifi_sta = state.getJSONObject("wifi_sta");
                final double rssi = wifi_sta.getDouble("rssi");
                // The relay state is sent once, on the first reply. Later relay changes reach
                // object 1 through the action URLs configured in onFirstTime.
                if (first) {
                    first = false;  // beim Ersten mal wird ein Event geschickt !
                    final JSONArray relays = state.getJSONArray("relays");
                    final boolean relay_ison = relays.optJSONObject(0).getBoolean("ison");
                    SendStatus( relay_ison?"1":"0", shelly1Channel1Status);

                }


                if (power_valid) {
                    if(Math.abs(lastSendPower - power) >= differenzSendPower) {
                        lastSendPower = (float) power;
                        SendStatus(Double.toString(lastSendPower), shelly1Leistung);
                    }
                }

                // Temperature a goes to object 4 + a. With no sensor, -999 against the initial
                // -1000 differs by 1, so it is reported only if the threshold is at most 1.
                // Example: threshold 0.5, last sent 21.0, reading 21.4 gives no report, and 21.6
                // gives a report.
                for (int a = 0;a < 3;a++){
                    if(Math.abs(lastSendTemperatur[a] - temperatur[a]) >= differenzSendTemperatur) {
                        SendStatus( Double.toString(temperatur[a]), shelly1Temperatur1 + a);
                        lastSendTemperatur[a] = (float) temperatur[a];
                    }
                }

                // Stored only after sending, so small drifts add up until they reach the
                // threshold.
                if(Math.abs(lastSendfeuchte - feuchte) >= differenzSendFeuchte) {
                    SendStatus( Double.toString(feuchte),shelly1Feuchte);
                    lastSendfeuchte = (float) feuchte;
                }

                if(Math.abs(lastSendWIFI - rssi) >= differenzSendWIFI) {
                    SendStatus(Double.toString(rssi), shelly1WiFi_rssi);
                    lastSendWIFI = (float) rssi;
                }

            } catch (Exception e) {
                MainApplication.Logger.error(TAG + "onGet_State  e:{}",String.valueOf(e));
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
        try {
            // Only object 0 is acted on. An empty or short Data or Flag array, or a null value,
            // throws and is logged below.
            if (Flag[shelly1setChannel1]) {          // Umsetzen des Kommandos in einen String, der per HTTP zum Device geschickt wird

                String command;
                if (Data[shelly1setChannel1].equals("1")) {
                    command = "0/?turn=on";
                } else {
                    command = "0/?turn=off";
                }
                m_Handler.sendMessage(Message.obtain(null, 1200, 0, 0, command));

            }

        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "set ein aus   e:{}",String.valueOf(e));
        }
    }

}
