/*
 * Bridges a two-channel relay device to eleven numbered communication objects. The constructor
 * maps the IP to the device ID, reads three send thresholds and installs the inner listener. The
 * listener's onFirstTime posts a "?mode=relay" message and sets up eight feedback actions at
 * staggered delays. Its onGet_State sends relay and input states once on the first poll, and
 * power, temperature and RSSI whenever they move past their thresholds. Writes to the two toggle
 * objects become turn=on/off commands through toggleChannelX. Last-sent values persist across
 * polls in the outer fields.
 */
package com.sytavik.knxpressoshelly.devices;

import android.annotation.SuppressLint;
import android.os.Message;

import com.sytavik.knxpressoshelly.IP_Adress_to_ID;
import com.sytavik.knxpressoshelly.MainApplication;
import com.sytavik.knxpressoshelly.R;
import com.sytavik.knxpressoshelly.ServiceFramework;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device_Shelly25_Relay extends HTTP {
    private final String TAG = "Device_Shelly25 : ";

    /**
     * Positions in the parameter array: 0 is the IP address, 1 the update time, and 2 to 4 are the
     * power, temperature and RSSI send thresholds, given as decimal text.
     */
    public static final int Shelly25_Parameter_IP_Adresse=0;
    private static final int Shelly25_Parameter_Time_update=1;
    private static final int Shelly25_Parameter_SendediffernzPower=2;
    private static final int Shelly25_Parameter_SendediffernzTemperatur=3;
    private static final int Shelly25_Parameter_SendediffernzWIFI=4;

    private final int m_ID;
    private final String  []m_parameter;
    private final ServiceFramework m_Service_Framework;



    /**
     * Each channel uses three objects: toggle, status and power. Objects 0 to 2 belong to channel
     * 1 and 3 to 5 to channel 2, followed by buttons 6 and 7, temperature 8, RSSI 9 and reachable
     * 10. Only 0 and 3 are read from incoming writes.
     */
    private static final int shelly25Channel1Toggle=0;
    private static final int shelly25Channel1Status=1;
    private static final int shelly25Channel1Power=2;

    private static final int shelly25Channel2Toggle=3;
    private static final int shelly25Channel2Status=4;
    private static final int shelly25Channel2Power=5;

    private static final int shelly25Button1=6;
    private static final int shelly25Button2=7;

    private static final int shelly25Temperatur=8;
    private static final int shelly25WiFi_rssi=9;
    private static final int shelly25reachable =10;


    /**
     * Parallel tables of 11 entries each: entry i names, types and flags object i, matching the
     * index constants above.
     */
    private final int[] m_Objekt_Namen = { (R.string.Objekt_Shelly25_0),(R.string.Objekt_Shelly25_1),(R.string.Objekt_Shelly25_2),(R.string.Objekt_Shelly25_3),(R.string.Objekt_Shelly25_4),(R.string.Objekt_Shelly25_5),(R.string.Objekt_Shelly25_6),(R.string.Objekt_Shelly25_7),(R.string.Objekt_Shelly25_8),(R.string.Objekt_Shelly25_9),(R.string.Objekt_Shelly25_10)};
    private final int []m_Objekt_Typen = {1,1,9,1,1,9,1,1,9,9,1};
    private final int[] m_Objekt_Flags = {0x1D,0xB,0xB,0x1D,0xB,0xB,0xB,0xB,0xB,0xB,0xB };


    public int[] get_Objekt_Namen() {
        return m_Objekt_Namen;
    }

    public int[] get_Objekt_Typen() {
        return m_Objekt_Typen;
    }

    public int[] get_Objekt_Flags() {
        return m_Objekt_Flags;
    }

    public String[] get_Parameter() {
        return m_parameter;
    }

    public int get_ID() {
        return m_ID;
    }

    /**
     * Relay and input states are read from a poll only while this is true, so only on the first
     * poll.
     */
    private boolean first=true;
    /**
     * Power, temperature and RSSI start at -1000 so the first valid poll sends them under any
     * usual threshold. Values are stored as float after each send.
     */
    private final float[] lastSendPower={-1000,-1000};
    private float lastSendTemperatur=-1000;
    private float lastSendWIFI=-1000;


    /**
     * These stay 0 until parsed. A threshold of 0 resends on every poll, and if one parse throws,
     * the thresholds after it keep 0.
     */
    private float differenzSendPower=0;
    private float differenzSendTemperatur=0;
    private float differenzSendWIFI=0;


    public Device_Shelly25_Relay(ServiceFramework service_framework, int currentDeviceID, String[] parameter, IP_Adress_to_ID hash_IP_Adress_to_ID) {
        // Indices 0 and 1 are read outside the try, so a shorter parameter array throws here.
        super(parameter[Shelly25_Parameter_IP_Adresse],parameter[Shelly25_Parameter_Time_update],"relay",1);
        hash_IP_Adress_to_ID.setIP_Adr_ID(parameter[Shelly25_Parameter_IP_Adresse],currentDeviceID);
        set_DevicesChangeListener(new Listener_shelly25());
        m_ID=currentDeviceID;
        m_parameter=parameter;
        m_Service_Framework = service_framework;

        try {
            differenzSendPower = Float.parseFloat(m_parameter[Shelly25_Parameter_SendediffernzPower]);
            differenzSendTemperatur = Float.parseFloat(m_parameter[Shelly25_Parameter_SendediffernzTemperatur]);
            differenzSendWIFI = Float.parseFloat(m_parameter[Shelly25_Parameter_SendediffernzWIFI]);
        } catch (Exception e) {
            MainApplication.Logger.error("Device_Shelly25 : Fehler beim konvertieren der Sendedifferenzen  e:{}",String.valueOf(e));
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
        // The else-if means that when both toggles are flagged in one call, only channel 1 is
        // switched. "1" means on and any other text off. There is no try here, so a null value for
        // a flagged object throws out of this method.
        if (komobj_on[shelly25Channel1Toggle]) {
            if(komobj_wert[shelly25Channel1Toggle].equals("1")) {
                toggleChannelX("channel1",1);
            } else {
                toggleChannelX("channel1",0);
            }
       } else
        if (komobj_on[shelly25Channel2Toggle]) {
            if(komobj_wert[shelly25Channel2Toggle].equals("1")) {
                toggleChannelX("channel2",1);
            } else {
                toggleChannelX("channel2",0);
            }

      }
    }

    /**
     * Maps "channel1" to relay "0" and any other name to "1", then appends the turn command. For
     * example, ("channel2", 0) gives "1?turn=off", posted as obj of message 1200.
     */
    private void toggleChannelX(String channel,int on) {
        try {
            channel = (channel.equals("channel1") ? "0" : "1");
            String command;
            if (on == 1) {
                command = channel.concat("?turn=on");
            } else {
                command = channel.concat("?turn=off");
            }
            m_Handler.sendMessage(Message.obtain(null, 1200, command));
        } catch (Exception e) {
            MainApplication.Logger.error("Device_Shelly25 : set ein aus   e:{}",String.valueOf(e));
        }
    }


    private class Listener_shelly25 implements DevicesChangeListener {

        /**
         * "---" equals neither "0" nor "1", so the first onReachable call always sends.
         */
        String lastSendReachable="---";

        @Override
        public void onFirstTime() {
            m_Service_Framework.setHandleToWebServer(m_Handler);
            // The mode message goes out at once and the eight 1213 actions follow 500 ms apart
            // from 1000 to 4500 ms, so they run in this order; 1207 comes at 5500 ms, after the
            // last of them. Index 0 or 1 selects the relay or input. out_on/out_off feed status
            // object 1 or 4 with "1"/"0", and btn_on/btn_off feed button object 6 or 7.
            m_Handler.sendMessageDelayed(Message.obtain(null, 1217, "?mode=relay"), 0);
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213,new HTTP.Feedback_inc_all( "actions?index=0&name=out_on_url&enabled=true&urls[]=",new HTTP.Feedback(shelly25Channel1Status,"1"))),1000);
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213,new HTTP.Feedback_inc_all( "actions?index=0&name=out_off_url&enabled=true&urls[]=",new HTTP.Feedback(shelly25Channel1Status,"0"))),1500);
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213,new HTTP.Feedback_inc_all( "actions?index=1&name=out_on_url&enabled=true&urls[]=",new HTTP.Feedback(shelly25Channel2Status,"1"))),2000);
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213,new HTTP.Feedback_inc_all( "actions?index=1&name=out_off_url&enabled=true&urls[]=",new HTTP.Feedback(shelly25Channel2Status,"0"))),2500);
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213, new HTTP.Feedback_inc_all("actions?index=0&name=btn_on_url&enabled=true&urls[]=", new HTTP.Feedback(shelly25Button1, "1"))),3000);
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213, new HTTP.Feedback_inc_all("actions?index=0&name=btn_off_url&enabled=true&urls[]=", new HTTP.Feedback(shelly25Button1, "0"))),3500);
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213, new HTTP.Feedback_inc_all("actions?index=1&name=btn_on_url&enabled=true&urls[]=", new HTTP.Feedback(shelly25Button2, "1"))),4000);
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213, new HTTP.Feedback_inc_all("actions?index=1&name=btn_off_url&enabled=true&urls[]=", new HTTP.Feedback(shelly25Button2, "0"))),4500);

            m_Handler.sendEmptyMessageDelayed(1207,5500);
        }

        @Override
        public void onReachable(boolean reachable) {

            String send_reachable ="0";
            if (reachable) {
                send_reachable ="1";
            }
            if (!lastSendReachable.equals(send_reachable)) {
                SendStatus(send_reachable, shelly25reachable);
                lastSendReachable=send_reachable;
            }

        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onGet_State(JSONObject response) {

            try {

                // All measured values are read before anything is sent. A missing key throws
                // JSONException, which aborts the poll with nothing sent and nothing updated.
                double meters_temperature_tC = response.getDouble("temperature");
                JSONArray meters_power = response.getJSONArray("meters");
                double meters_power0 = meters_power.optJSONObject(0).getDouble("power");
                boolean valid0=meters_power.optJSONObject(0).getBoolean("is_valid");
                double meters_power1 = meters_power.optJSONObject(1).getDouble("power");
                boolean valid1=meters_power.optJSONObject(1).getBoolean("is_valid");
                double rssi = response.getJSONObject("wifi_sta").getDouble("rssi");

                // first is cleared before relays and inputs are read. If those keys throw, the
                // initial states are never sent and later polls do not retry.
                if (first) {
                    first=false;
                    JSONArray relays = response.getJSONArray("relays");
                    boolean relay1_ison = relays.optJSONObject(0).getBoolean("ison");
                    boolean relay2_ison = relays.optJSONObject(1).getBoolean("ison");

                    SendStatus(relay1_ison ? "1" : "0", shelly25Channel1Status);
                    SendStatus(relay2_ison ? "1" : "0", shelly25Channel2Status);

                    JSONArray inputs = response.getJSONArray("inputs");

                    // Input values are sent as the text the device returns, not mapped to "1"/"0"
                    // as the relays are.
                    String input1 = inputs.optJSONObject(0).getString("input");
                    String input2 = inputs.optJSONObject(1).getString("input");

                    SendStatus(input1, shelly25Button1);
                    SendStatus(input2, shelly25Button2);
                }
                // When is_valid is false the reading is skipped and the base is kept. Example with
                // threshold 2.5 and base 40.0: a reading of 42.4 gives 2.4 < 2.5, so nothing is
                // sent. A reading of 42.6 is sent and becomes the new base.
                if (valid0 && Math.abs(lastSendPower[0] - meters_power0) >= differenzSendPower) {
                    SendStatus(Double.toString(meters_power0), shelly25Channel1Power);
                    lastSendPower[0] = (float) meters_power0;

                }
                if (valid1 && Math.abs(lastSendPower[1] - meters_power1) >= differenzSendPower) {
                    SendStatus(Double.toString(meters_power1), shelly25Channel2Power);
                    lastSendPower[1] = (float) meters_power1;
                }
                if (Math.abs(lastSendTemperatur - meters_temperature_tC) >= differenzSendTemperatur) {
                    SendStatus(Double.toString(meters_temperature_tC), shelly25Temperatur);
                    lastSendTemperatur = (float) meters_temperature_tC;

                }
                if (Math.abs(lastSendWIFI - rssi) >= differenzSendWIFI) {
                    SendStatus(Double.toString(rssi), shelly25WiFi_rssi);
                    lastSendWIFI = (float) rssi;
                }


            } catch (JSONException e) {
                MainApplication.Logger.error("Device_Shelly25 : onGet_State  e:{}",String.valueOf(e));
            }
        }

        @Override
        public void onGet_Device_State(JSONObject response, int c) {


        }

        /**
         * Logs each call as an error with the device ID and does nothing else.
         */
        @Override
        public void onTimer_send_Status_abgelaufen() {
            MainApplication.Logger.error("Device_Shelly25 : ID:{} onTimer_send_Status_abgelaufen wurde aufgerufen warum?",m_ID);
        }


        @Override
        public void onTimer1_Allgemein_abgelaufen() {

        }
    }
}
