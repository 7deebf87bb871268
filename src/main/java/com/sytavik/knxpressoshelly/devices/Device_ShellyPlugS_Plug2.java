/*
 * Connects one plug of either of two models, picked by the device name, to the service framework
 * through the HTTP base class. The constructor maps the IP address to the device ID, installs the
 * listener and reads the send thresholds. A received switch object becomes an on/off relay command
 * posted to m_Handler. The listener turns each state feedback into status messages for the
 * framework handler, sending a measured value only when it moved by at least its threshold since
 * the last send; this state lives in the lastSend fields, first and lastSendReachable. onFirstTime
 * registers the handler with the web server and queues the action URL setup.
 */
package com.sytavik.knxpressoshelly.devices;

import android.os.Message;

import com.sytavik.knxpressoshelly.IP_Adress_to_ID;
import com.sytavik.knxpressoshelly.MainApplication;
import com.sytavik.knxpressoshelly.R;
import com.sytavik.knxpressoshelly.ServiceFramework;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device_ShellyPlugS_Plug2 extends HTTP {

    private final String           TAG = "Device_ShellyPlugS : " ;
    /**
     * Positions in the parameter array: 0 is the IP address, 1 the update time handed to the base
     * class, and 2 to 4 the power, temperature and RSSI send thresholds.
     */
    public static final int        ShellyPlugS_Parameter_IP_Adresse = 0 ;
    private static final int       ShellyPlugS_Parameter_Time_update = 1 ;
    private static final int       ShellyPlugS_Parameter_SendediffernzPower = 2 ;
    private static final int       ShellyPlugS_Parameter_SendediffernzTemperatur = 3 ;
    private static final int       ShellyPlugS_Parameter_SendediffernzRssi = 4 ;

    /**
     * Object indices passed as arg2 of SendStatus; switch, status and power have the same index on
     * both models, while temperature exists only on Plug S.
     */
    private static final int        ShellyPlugS_Schalten = 0 ;
    private static final int        ShellyPlugS_Status = 1 ;
    private static final int        ShellyPlugS_Power = 2 ;
    private static final int        ShellyPlugS_Temperatur = 3 ;
    private static final int        ShellyPlugS_Reachable_Plug2 = 4;
    private static final int        ShellyPlugS_Reachable_PlugS = 5;
    /**
     * These indices differ by model because the Plug 2 tables leave out one entry, so every index
     * after power moves down by one: RSSI is 3 on Plug 2 but 4 on Plug S, and reachable is 4
     * versus 5.
     */
    private static final int        ShellyPlugS_RSSI_Plug2 = 3;
    private static final int        ShellyPlugS_RSSI_PlugS = 4;
    private final        String[]   m_parameter ;
    public static final  String     DEVICENAME_PLUG_S = "Shelly Plug S";
    public static final  String     DEVICENAME_PLUG_2 = "Shelly Plug 2";

    private final        String     m_deviceName;
    private final ServiceFramework m_Service_Framework;
    private final        int        m_ID ;

    private final int [] m_Objekt_Namen_PlugS =  {R.string.Objekt_ShellyPlugS_0,
                                                  R.string.Objekt_ShellyPlugS_1,
                                                  R.string.Objekt_ShellyPlugS_2,
                                                  R.string.Objekt_ShellyPlugS_3,
                                                  R.string.Objekt_ShellyPlugS_4,
                                                  R.string.Objekt_ShellyPlugS_5 };
    /**
     * The Plug S names without Objekt_ShellyPlugS_3, giving five entries whose positions match the
     * Plug 2 indices; the Plug 2 type and flag tables keep the same five-entry layout.
     */
    private final int [] m_Objekt_Namen_Plug2 = {R.string.Objekt_ShellyPlugS_0,
                                                 R.string.Objekt_ShellyPlugS_1,
                                                 R.string.Objekt_ShellyPlugS_2,
                                                 R.string.Objekt_ShellyPlugS_4,
                                                 R.string.Objekt_ShellyPlugS_5 };

    private final int [] m_Objekt_Typen_PlugS = {1,
                                                 1,
                                                 9,
                                                 9,
                                                 9,
                                                 1};

    private final int [] m_Objekt_Typen_Plug2 = {1,
                                                 1,
                                                 9,
            9,
            1};

    private final int [] m_Objekt_Flags_PlugS = {29,
                                                 11,
                                                 11,
                                                 11,
                                                 11,
                                                 11};

    private final int [] m_Objekt_Flags_Plug2 = {29,
            11,
            11,
            11,
            11};

    /**
     * Starting far below any reading makes the first difference large, so the first value is sent;
     * with a power threshold of 5 and a first reading of 12.3, |-1000 - 12.3| = 1012.3 passes, and
     * a later 15.0 gives 2.7 and is held back.
     */
    private float lastSendPower = -1000 ;
    private float lastSendTemperatur = -1000 ;
    private float lastSendRssi = -1000 ;
    /**
     * A threshold left at 0 lets every reading pass the >= test, so every reading is sent.
     */
    private float differenzSendPower = 0 ;
    private float differenzSendTemperatur = 0 ;
    private float differenzSendRssi = 0 ;
    /**
     * Stays set until a state feedback gets as far as the relay state; it makes the switch status
     * go out once.
     */
    private boolean first = true ;

    public Device_ShellyPlugS_Plug2(final ServiceFramework aServiceFramework, int aID, String [] aParameter, IP_Adress_to_ID aIP_Adress_to_ID, String aDeviceName) {
        super(aParameter[ShellyPlugS_Parameter_IP_Adresse], aParameter[ShellyPlugS_Parameter_Time_update], "relay", 1);
        aIP_Adress_to_ID.setIP_Adr_ID(aParameter[ShellyPlugS_Parameter_IP_Adresse], aID);
        set_DevicesChangeListener(new Listener_ShellyPlugS_Plug2());
        m_ID = aID;
        m_parameter = aParameter ;
        m_Service_Framework = aServiceFramework ;
        m_deviceName = aDeviceName;

        // Parsing stops at the first bad or missing entry, so thresholds before it keep their
        // values and the rest stay 0, meaning they send on every feedback.
        try {
            differenzSendPower    = Float.parseFloat(aParameter[ShellyPlugS_Parameter_SendediffernzPower]);
            differenzSendTemperatur = Float.parseFloat(aParameter[ShellyPlugS_Parameter_SendediffernzTemperatur]);
            differenzSendRssi = Float.parseFloat(aParameter[ShellyPlugS_Parameter_SendediffernzRssi]);
        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "Fehler beim konvertieren der Sendedifferenzen  e:{}", String.valueOf(e));
        }
    }

    public int[]  get_Objekt_Namen() {
        // Any name other than DEVICENAME_PLUG_S, not only DEVICENAME_PLUG_2, selects the Plug 2
        // tables; the two getters below choose the same way.
        if (m_deviceName.equals(DEVICENAME_PLUG_S)) {
            return m_Objekt_Namen_PlugS;
        } else {
            return  m_Objekt_Namen_Plug2;
        }
    }

    public int[]  get_Objekt_Typen() {
        if (m_deviceName.equals(DEVICENAME_PLUG_S)) {
            return m_Objekt_Typen_PlugS;
        } else {
            return  m_Objekt_Typen_Plug2;
        }
    }

    public int[]  get_Objekt_Flags() {
        if (m_deviceName.equals(DEVICENAME_PLUG_S)) {
            return m_Objekt_Flags_PlugS;
        } else {
            return  m_Objekt_Flags_Plug2;
        }
    }

    public String[]  get_Parameter() {
        return m_parameter ;
    }


    public int get_ID() {
        return m_ID ;
    }

    private void SendStatus(final String aString, int aIndex) {
        MainApplication.Logger.debug(TAG + "SendStatus beginn");
        // Posts message 1204 to the framework handler with the device ID as arg1, the object index
        // as arg2 and the value text as obj.
        m_Service_Framework.get_Handler().sendMessage(Message.obtain(null, 1204, m_ID, aIndex, aString));
        MainApplication.Logger.debug(TAG + "SendStatus ende");
    }

    @Override
    public void alles_beenden() {
        m_Handler.sendEmptyMessage(1202);
    }

    @Override
    public void  kommunikationsobjekt_empfangen(final String [] aString, final boolean [] aFlag) {
        // Only the switch object at index 0 is acted on; other received objects are ignored.
        if (aFlag[ShellyPlugS_Schalten]) {  //Der Schalt objekt hat einen neuen Wert empfangen
            // "1" switches on; any other text, including "0", switches off.
            if (aString[ShellyPlugS_Schalten].equals("1")) {
                toggleChannelX(1);
            } else {
                toggleChannelX(0);
            }
        }
    }

    private void toggleChannelX(final int aInt) {
        try {
            final String command;
            if (aInt == 1) {
                command = "0?turn=on";
            } else {
                command = "0?turn=off";
            }
            // Queues message 1200 on the base class handler, carrying the command suffix for relay
            // 0.
            m_Handler.sendMessage(Message.obtain(null, 1200, command));
        } catch (Exception e) {
            MainApplication.Logger.error(TAG + "set ein aus   e:{}", String.valueOf(e));
        }
    }

    private class Listener_ShellyPlugS_Plug2 implements DevicesChangeListener {
        /**
         * Starts with a value that is neither "1" nor "0", so the first reachability report is
         * always sent.
         */
        String lastSendReachable = "---";

        @Override
        public void onGet_State(final JSONObject jsonobjektFeedback) {
            try {
                MainApplication.Logger.debug(TAG + "onGet_State beginn");
                boolean status ;
                double power ;
                double rssi ;
                double temperatur = 0.0;
                // Only Plug S reads temperature; on Plug 2 it stays 0.0 and is never sent.
                if (m_deviceName.equals(DEVICENAME_PLUG_S))
                {
                    temperatur = jsonobjektFeedback.getDouble("temperature");
                }

                // A missing meters or relays array throws JSONException, which ends the update
                // there, so nothing after it is sent.
                JSONArray meters = jsonobjektFeedback.getJSONArray("meters");
                power = meters.optJSONObject(0).getDouble("power");
                boolean is_valid = meters.optJSONObject(0).getBoolean("is_valid");

                JSONArray relays = jsonobjektFeedback.getJSONArray("relays");
                status = relays.optJSONObject(0).getBoolean("ison");

                // beim ersten Feedback immer senden
                if (first) {
                    // The relay state is sent by this method only here, once. The only other
                    // status values set up in this class are the Feedback pairs in onFirstTime.
                    // first is cleared before wifi_sta is read, so a missing wifi_sta does not
                    // repeat this send.
                    SendStatus(status ? "1" : "0", ShellyPlugS_Status);
                    first = false;
                }

                JSONObject wifi = jsonobjektFeedback.getJSONObject("wifi_sta");
                rssi = wifi.getDouble("rssi");

                // Power is compared and sent only when the meter marks it valid; an invalid
                // reading leaves lastSendPower unchanged.
                if (is_valid) {
                    if (Math.abs(lastSendPower - power) >= differenzSendPower) {
                        SendStatus(Double.toString(power), ShellyPlugS_Power);
                        // Stored as float, so later differences are taken against the
                        // float-rounded value.
                        lastSendPower = (float) power;
                    }
                }

                // nur der Plug S hat ein Temperatur-Objekt
                if (m_deviceName.equals(DEVICENAME_PLUG_S)
                        && Math.abs(lastSendTemperatur - temperatur) >= differenzSendTemperatur) {
                    // Uses the same threshold rule as power: with threshold 0.5, a last value of
                    // 24.0 and a reading of 24.4, the difference is 0.4 and nothing is sent.
                    SendStatus(Double.toString(temperatur), ShellyPlugS_Temperatur);

                    lastSendTemperatur = (float)temperatur;
                }

                // Same rule for signal strength: last -60, reading -63, threshold 2 gives 3 >= 2,
                // so -63.0 is sent and stored.
                if (Math.abs(lastSendRssi - rssi) >= differenzSendRssi) {
                    if (m_deviceName.equals(DEVICENAME_PLUG_S))
                    {
                        SendStatus(Double.toString(rssi), ShellyPlugS_RSSI_PlugS);
                    } else {
                        SendStatus(Double.toString(rssi), ShellyPlugS_RSSI_Plug2);
                    }

                    lastSendRssi = (float)rssi;
                }

                MainApplication.Logger.debug(TAG + "onGet_State ende temp: {}   status:{}", temperatur, status);
            } catch (JSONException  e) {
                MainApplication.Logger.error(TAG + "onGet_State  e:{}", String.valueOf(e));
            }

        }

        @Override
        public void onGet_Device_State(JSONObject jsonobjektFeedback, int status) {

        }

        @Override
        public void onReachable(boolean isReachable) {
            MainApplication.Logger.debug(TAG + "onReachable beginn");
            final String nachricht;

            if (isReachable) {
                nachricht = "1";
            } else {
                nachricht = "0";
            }

            // Sends only when reachability changes, so repeated reports of the same state produce
            // one message.
            if (!lastSendReachable.equals(nachricht)) {
                if (m_deviceName.equals(DEVICENAME_PLUG_S))
                {
                    SendStatus(nachricht, ShellyPlugS_Reachable_PlugS);
                } else {
                    SendStatus(nachricht, ShellyPlugS_Reachable_Plug2);
                }
                lastSendReachable = nachricht;
            }
        }

        @Override
        public void onTimer1_Allgemein_abgelaufen() {

        }

        @Override
        public void onTimer_send_Status_abgelaufen() {

        }

        @Override
        public void onFirstTime() {
            // Registers this device's handler with the web server before queuing the action setup.
            m_Service_Framework.setHandleToWebServer(m_Handler);
            // Each message 1213 carries an action URL prefix and a Feedback that pairs the status
            // object with "1" for out_on_url and "0" for out_off_url.
            m_Handler.sendMessage(Message.obtain(null, 1213, new HTTP.Feedback_inc_all("actions?index=0&enabled=true&name=out_on_url&urls[]=", new Feedback(ShellyPlugS_Status,"1"))));
            m_Handler.sendMessage(Message.obtain(null, 1213, new HTTP.Feedback_inc_all("actions?index=0&enabled=true&name=out_off_url&urls[]=", new Feedback(ShellyPlugS_Status,"0"))));
            // Message 1207 is queued 500 ms after the two immediate action messages.
            m_Handler.sendEmptyMessageDelayed(1207, 500);
        }


    }
}
