/*
 * Bridges a Shelly relay device to numbered communication objects, or a plug variant (PlugS) with
 * fewer objects. The constructor maps the IP to the device ID, reads three send thresholds and
 * installs the inner listener. The listener's onFirstTime gives the handler to the web server and
 * queues feedback URL setups. Its onGet_State turns each polled JSON status into SendStatus
 * messages. Writes to objects arrive in kommunikationsobjekt_empfangen and go to the inherited
 * handler. Last-sent fields persist across polls, so a measured value is resent only when it moves
 * by at least its threshold.
 */
package com.sytavik.knxpressoshelly.devices;

import android.annotation.SuppressLint;
import android.os.Message;

import com.sytavik.knxpressoshelly.IP_Adress_to_ID;
import com.sytavik.knxpressoshelly.MainApplication;
import com.sytavik.knxpressoshelly.R;
import com.sytavik.knxpressoshelly.ServiceFramework;

import org.json.JSONException;
import org.json.JSONObject;

public class Device_Shelly1_Plus extends HTTP {
    private final String TAG = "Device_shelly1_Plus : ";

    /**
     * Positions in the parameter array: 0 is the IP address, 1 the update time, and 2 to 4 are the
     * send thresholds for power, temperature and WiFi RSSI, given as decimal text.
     */
    public static final int Shelly1_Parameter_IP_Adresse=0;
    private static final int Shelly1_Parameter_Time_update=1;
    private static final int Shelly1_Parameter_SendediffernzPower=2;
    private static final int Shelly1_Parameter_SendediffernzTemperatur=3;
    private static final int Shelly1_Parameter_SendediffernzWIFI=4;

    private final int m_ID;
    private final String  []m_parameter;
    private final ServiceFramework m_Service_Framework;

    private final boolean m_isPlugS;


    /**
     * Object indices in the full table. They serve both as positions in the komobj arrays and as
     * the obj argument of SendStatus. Only index 0 is read from incoming writes.
     */
    private static final int shelly1setChannel1=0;
    private static final int shelly1Channel1Status=1;
    private static final int shelly1Channel1Power=2;
    private static final int shelly1Button1=3;
    private static final int shelly1Temperatur=4;
    private static final int shelly1WiFi_rssi=5;

    /**
     * The PlugS table has no button, so temperature, RSSI and reachability move down to 3, 4 and
     * 5. Index 6 is reachability in the full table, and 7 to 9 take the three add-on temperatures.
     */
    private static final int shelly1Temperatur_PluS=3;
    private static final int shelly1WiFi_rssi_PluS=4;
    private static final int shelly1Reachable_PluS=5;
    private static final int shelly1Reachable=6;
    private static final int shelly1Temperatur_AddOn=7;


    /**
     * The name, type and flag tables run in parallel: entry i describes object i. Each full table
     * has 10 entries and each PlugS table 6. A new object needs an entry in all three tables of
     * its variant plus a matching index constant.
     */
    private final int[] m_Objekt_Namen = { (R.string.Objekt_Shelly1_Plus_0),(R.string.Objekt_Shelly1_Plus_1),(R.string.Objekt_Shelly1_Plus_2),(R.string.Objekt_Shelly1_Plus_3),(R.string.Objekt_Shelly1_Plus_4),(R.string.Objekt_Shelly1_Plus_5),(R.string.Objekt_Shelly1_Plus_6),(R.string.Objekt_Shelly1_Plus_7),(R.string.Objekt_Shelly1_Plus_8),(R.string.Objekt_Shelly1_Plus_9) };
    private final int []m_Objekt_Namen_PlugS = { (R.string.Objekt_Shelly1_Plus_0),(R.string.Objekt_Shelly1_Plus_1),(R.string.Objekt_Shelly1_Plus_2),(R.string.Objekt_Shelly1_Plus_4),(R.string.Objekt_Shelly1_Plus_5),(R.string.Objekt_Shelly1_Plus_6) };
    private final int[] m_Objekt_Typen = {1,1,9,1,9,9,1,9,9,9 };
    private final int []m_Objekt_Typen_PlugS = {1,1,9,9,9,1};

    private final int[] m_Objekt_Flags = {0x1D,0xB,0xB,0xB,0xB,0xB,0xB,0xB,0xB,0xB };
    private final int []m_Objekt_Flags_PlugS = {0x1D,0xB,0xB,0xB,0xB,0xB };


    /**
     * Each getter picks the PlugS or the full table by the flag fixed in the constructor.
     */
    public int[] get_Objekt_Namen() {
        if (m_isPlugS) {
            return m_Objekt_Namen_PlugS;
        } else {
            return m_Objekt_Namen;
        }
    }

    public int[] get_Objekt_Typen() {
        if (m_isPlugS) {
            return m_Objekt_Typen_PlugS;
        } else {
            return m_Objekt_Typen;
        }
    }

    public int[] get_Objekt_Flags() {
        if (m_isPlugS) {
            return m_Objekt_Flags_PlugS;
        } else {
            return m_Objekt_Flags;
        }
    }

    public String[] get_Parameter() {
        return m_parameter;
    }

    public int get_ID() {
        return m_ID;
    }

    private boolean firstTime = true;
    /**
     * Power and RSSI start at -1000 so the first poll differs by far more than a usual threshold.
     * For example, with threshold 5 and apower 12, the difference is 1012 ≥ 5, so the value is
     * sent.
     */
    private double lastSendPower = -1000;
    // below absolute zero: marks a missing temperature value
    private static final double DEFAULT_TEMP = -274;
    private double lastSendTemperatur = DEFAULT_TEMP;
    /**
     * One slot for each add-on sensor read from the keys temperature:100 to temperature:102.
     */
    private final double[] lastSendTemperatur_AddOn = {DEFAULT_TEMP, DEFAULT_TEMP, DEFAULT_TEMP};
    private boolean lastSendStatus;
    private boolean lastSendButton;
    private double lastSendWIFI = -1000;


    /**
     * These stay 0 until parsed. With a threshold of 0 every poll resends, because any difference
     * is ≥ 0. If one parse throws, the thresholds after it in the try keep 0.
     */
    private float differenzSendPower = 0;
    private float differenzSendTemperatur = 0;
    private float differenzSendWIFI = 0;

    public Device_Shelly1_Plus(ServiceFramework service_framework, int currentDeviceID, String[] parameter, IP_Adress_to_ID hash_IP_Adress_to_ID, boolean isPlugS) {
        // Indices 0 and 1 are read outside the try, so a parameter array shorter than two throws
        // from the constructor. Indices 2 to 4 are read inside the try and only log on failure.
        super(parameter[Shelly1_Parameter_IP_Adresse], parameter[Shelly1_Parameter_Time_update],"relay",2);
        hash_IP_Adress_to_ID.setIP_Adr_ID(parameter[Shelly1_Parameter_IP_Adresse], currentDeviceID);
        set_DevicesChangeListener(new Listener_shelly1());
        m_ID = currentDeviceID;
        m_parameter = parameter;
        m_Service_Framework = service_framework;
        m_isPlugS = isPlugS;

        try {
            differenzSendPower = Float.parseFloat(m_parameter[Shelly1_Parameter_SendediffernzPower]);
            differenzSendTemperatur = Float.parseFloat(m_parameter[Shelly1_Parameter_SendediffernzTemperatur]);
            differenzSendWIFI = Float.parseFloat(m_parameter[Shelly1_Parameter_SendediffernzWIFI]);
        } catch (Exception e) {
            MainApplication.Logger.error("Device_shelly1_Plus : Fehler beim konvertieren der Sendedifferenzen  e:{}",String.valueOf(e));

        }

    }

    /**
     * Posts message 1204 to the framework handler with arg1 the device ID, arg2 the object index
     * and obj the value text.
     */
    private void SendStatus(String status,int obj){
        m_Service_Framework.get_Handler().sendMessage(Message.obtain(null, 1204,m_ID,obj,status));
    }


    @SuppressLint("DefaultLocale")
    @Override
    public void alles_beenden() {
        m_Handler.sendEmptyMessage(1202);
    }

    @Override
    public void kommunikationsobjekt_empfangen(String[] komobj_wert,boolean[] komobj_on) {

        try {
            // Only object 0 is acted on. "1" switches on and any other text switches off, posted
            // as message 1200 with arg1 the object index and arg2 1 or 0. A null value or a
            // too-short array lands in the catch and is logged.
            if (komobj_on[shelly1setChannel1]) {
                m_Handler.sendMessage(Message.obtain(null, 1200, shelly1setChannel1, komobj_wert[shelly1setChannel1].equals("1") ? 1 : 0));
            }
        } catch (Exception e) {
            MainApplication.Logger.error("Device_shelly1_Plus : set ein aus   e:{}",String.valueOf(e));

        }

    }

    private class Listener_shelly1 implements DevicesChangeListener {

        /**
         * "---" equals neither "0" nor "1", so the first onReachable call always sends.
         */
        String lastSendReachable="---";

        @Override
        public void onFirstTime() {
            m_Service_Framework.setHandleToWebServer(m_Handler);

            // Each 1213 message carries a URL path and a Feedback that pairs an object index with
            // a value. Relay on/off map to status object 1 with "1"/"0", and button on/off map to
            // object 3. Message 1207 follows 500 ms later, behind these four queued messages.
            m_Handler.sendMessage(Message.obtain(null, 1213,new HTTP.Feedback_inc_all( "relay/0?out_on_url=",new HTTP.Feedback(shelly1Channel1Status,"1"))));
            m_Handler.sendMessage(Message.obtain(null, 1213,new HTTP.Feedback_inc_all( "relay/0?out_off_url=",new HTTP.Feedback(shelly1Channel1Status,"0"))));
            m_Handler.sendMessage(Message.obtain(null, 1213,new HTTP.Feedback_inc_all( "relay/0?btn_on_url=",new HTTP.Feedback(shelly1Button1,"1"))));
            m_Handler.sendMessage(Message.obtain(null, 1213,new HTTP.Feedback_inc_all(  "relay/0?btn_off_url=",new HTTP.Feedback(shelly1Button1,"0"))));
            m_Handler.sendEmptyMessageDelayed(1207,500);

        }

        @Override
        public void onReachable(boolean reachable) {

            String send_reachable ="0";
            if (reachable) {
                send_reachable ="1";
            }
            if (!lastSendReachable.equals(send_reachable)) {
                // Sent only on change, to object 5 for PlugS and object 6 otherwise.
                SendStatus(send_reachable, m_isPlugS ? shelly1Reachable_PluS : shelly1Reachable);
                lastSendReachable=send_reachable;
            }

        }


        @SuppressLint("DefaultLocale")
        @Override
        public void onGet_State(JSONObject response) {

            try {
                // All values are read before anything is sent. A JSONException from a missing
                // required key, such as wifi, therefore aborts the whole poll with no partial
                // sends and leaves firstTime and all last-sent values unchanged.
                JSONObject switch0=response.optJSONObject("switch:0");
                boolean relay_ison = switch0.getBoolean("output");

                // A missing apower leaves -1, which then passes through the threshold check like a
                // real reading.
                double apower = -1;
                try {
                    apower = switch0.getDouble("apower");
                } catch (Exception ignored) {
                }

                double temperature_tC = DEFAULT_TEMP;

                JSONObject temperatureObj=switch0.optJSONObject("temperature");
                if (temperatureObj!=null) {
                    temperature_tC = temperatureObj.getDouble("tC");
                }


                double[] temperature_addOn_tC = {DEFAULT_TEMP, DEFAULT_TEMP, DEFAULT_TEMP};
                // The keys temperature:100 to :102 fill slots 0 to 2. Absent sensors keep
                // DEFAULT_TEMP and are skipped at send time.
                for (int zahl = 100; zahl < 103; zahl++) {
                    JSONObject tt = response.optJSONObject("temperature:" + zahl);
                    if (tt == null) continue;
                    temperature_addOn_tC[zahl - 100] = tt.getDouble("tC");
                }


                double rssi = response.getJSONObject("wifi").getDouble("rssi");
                JSONObject inputObj=response.optJSONObject("input:0");
                // Without input:0 the button reads as false.
                boolean button_ison = false;
                if (inputObj!=null) {
                    button_ison = inputObj.getBoolean("state");
                }

                // firstTime forces the relay and button states out on the first complete poll,
                // since lastSendStatus and lastSendButton start false. The PlugS tables have no
                // button object, so the PlugS sends no button state.
                if (lastSendStatus != relay_ison || firstTime) {
                    SendStatus(relay_ison ? "1" : "0", shelly1Channel1Status);
                    lastSendStatus = relay_ison;
                }
                if (!m_isPlugS && (lastSendButton != button_ison || firstTime)) {
                    SendStatus(button_ison ? "1" : "0", shelly1Button1);
                    lastSendButton = button_ison;
                }
                firstTime = false;

                // Example with threshold 5 and last sent value 100: apower 103 gives 3 < 5, so
                // nothing is sent. Apower 106 gives 6 ≥ 5, so "106.0" is sent and becomes the new
                // base. The base moves only on a send, so slow drift adds up until it crosses the
                // threshold.
                if (Math.abs(lastSendPower - apower) >= differenzSendPower) {
                    SendStatus(Double.toString(apower), shelly1Channel1Power);
                    lastSendPower = apower;
                }

                if (Math.abs(lastSendTemperatur - temperature_tC) >= differenzSendTemperatur) {
                    // Temperature goes to object 3 for PlugS and 4 otherwise; RSSI below likewise
                    // goes to 4 or 5.
                    SendStatus(Double.toString(temperature_tC), m_isPlugS ? shelly1Temperatur_PluS : shelly1Temperatur);
                    lastSendTemperatur = temperature_tC;
                }

                if (Math.abs(lastSendWIFI - rssi) >= differenzSendWIFI) {
                    SendStatus(Double.toString(rssi), m_isPlugS ? shelly1WiFi_rssi_PluS : shelly1WiFi_rssi);
                    lastSendWIFI = rssi;
                }

                for (int x=0;x<3;x++) {
                    // Add-on slots share the temperature threshold and go to objects 7, 8 and 9. A
                    // slot reading DEFAULT_TEMP never sends, so a sensor that disappears keeps its
                    // last value on the object.
                    if ((temperature_addOn_tC[x] != DEFAULT_TEMP) && Math.abs(lastSendTemperatur_AddOn[x] - temperature_addOn_tC[x]) >= differenzSendTemperatur) {
                        SendStatus(Double.toString(temperature_addOn_tC[x]),shelly1Temperatur_AddOn+x);
                        lastSendTemperatur_AddOn[x] = temperature_addOn_tC[x];
                    }
                }



            } catch (JSONException e) {
                MainApplication.Logger.error("Device_shelly1_Plus : onGet_State  e:{}",String.valueOf(e));
            }


        }

        @Override
        public void onGet_Device_State(JSONObject response, int c) {

        }

        @Override
        public void onTimer_send_Status_abgelaufen() {
        }


        @Override
        public void onTimer1_Allgemein_abgelaufen() {

        }
    }
}
