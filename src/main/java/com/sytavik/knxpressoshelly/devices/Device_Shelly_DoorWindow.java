/*
 * Connects one door/window sensor to the service framework through the HTTP base class and maps
 * its IP address to the device ID. Received bus objects are only logged. The listener turns each
 * state feedback into status messages for the framework handler. Battery and brightness are sent
 * only when they moved by their threshold since the last send, and the open/close state only on
 * the first feedback. Temperature, tilt, vibration and RSSI are sent on every feedback that
 * contains them. onFirstTime pushes the temperature threshold to the device and queues the action
 * URL setup on a timed schedule.
 */
package com.sytavik.knxpressoshelly.devices;

import android.os.Message;

import com.sytavik.knxpressoshelly.IP_Adress_to_ID;
import com.sytavik.knxpressoshelly.MainApplication;
import com.sytavik.knxpressoshelly.R;
import com.sytavik.knxpressoshelly.ServiceFramework;

import org.json.JSONException;
import org.json.JSONObject;

public class Device_Shelly_DoorWindow extends HTTP
{
    private final String TAG = getClass().getName() + " : ";
    /**
     * Parameter positions: 0 is the IP address, 1 the temperature threshold sent to the device in
     * onFirstTime, 2 and 3 the brightness and battery thresholds parsed in the constructor.
     */
    private static final int DoorWindow__Parameter_SendediffernzTemperatur = 1;
    private static final int DoorWindow__Parameter_SendediffernzHelligkeit = 2;
    private static final int DoorWindow__Parameter_SendediffernzBatterie = 3;

    /**
     * Object indices passed as arg2 of SendStatus; they match positions in the name, type and flag
     * tables, seven entries each.
     */
    private static final int DoorWindow_OpenClose = 0;
    private static final int DoorWindow_Temperatur = 1;
    private static final int DoorWindow_Helligkeit = 2;
    private static final int DoorWindow_Oeffnungswinkel = 3;
    private static final int DoorWindow_Vibration = 4;
    private static final int DoorWindow_Batterie = 5;
    private static final int DoorWindow_WiFi = 6;

    private final String[] m_parameter;
    private final ServiceFramework m_Service_Framework;
    private final int m_ID;
    public static final int DoorWindow__Parameter_IP_Adresse = 0;

    private final int[] m_Objekt_Namen =     {R.string.Objekt_Shelly_DoorWindow__0,
                                              R.string.Objekt_Shelly_DoorWindow__1,
                                              R.string.Objekt_Shelly_DoorWindow__2,
                                              R.string.Objekt_Shelly_DoorWindow__3,
                                              R.string.Objekt_Shelly_DoorWindow__4,
                                              R.string.Objekt_Shelly_DoorWindow__5,
                                              R.string.Objekt_Shelly_DoorWindow__6};

    private final int[] m_Objekt_Typen =     {1,
                                              9,
                                              9,
                                              5,
                                              5,
                                              5,
                                              9};

    // Flags je Kommunikationsobjekt
    private final int[] m_Objekt_Flags =    { 11,
                                              11,
                                              11,
                                              11,
                                              11,
                                              11,
                                              11};

    /**
     * -1000 makes the first battery comparison pass, so the first value is sent; a threshold left
     * at 0 sends every value.
     */
    private float lastSendBatterie = -1000;
    private float differenzSendBatterie = 0;  //hole ich mir von der Parameterliste
    /**
     * Cleared on the first feedback that gets past the battery read, whether or not the open/close
     * reading was valid.
     */
    private boolean first = true;

    private float lastSendHelligkeit = -1000;//Damit beim ersten Feedback gleich gesendet wird
    private float differenzSendHelligkeit = 0;  //hole ich mir von der Parameterliste

    public Device_Shelly_DoorWindow(final ServiceFramework aServiceFramework, int aID, String[] aParameter, IP_Adress_to_ID aIP_Adress_to_ID)
    {
        // Unlike the plug, passes "0" both as the update time and as the second string argument of
        // HTTP.
        super(aParameter[DoorWindow__Parameter_IP_Adresse], "0", "0", 1);
        aIP_Adress_to_ID.setIP_Adr_ID(aParameter[DoorWindow__Parameter_IP_Adresse], aID);
        MainApplication.Logger.info("{}Konstruktuor ID: {}", TAG, aID);
        set_DevicesChangeListener(new Listener_DoorWindow_());
        m_ID = aID;
        m_parameter = aParameter;
        m_Service_Framework = aServiceFramework;

        // Battery is parsed first; if that fails, brightness is not parsed and both keep 0.
        try
        {
            differenzSendBatterie = Float.parseFloat(m_parameter[DoorWindow__Parameter_SendediffernzBatterie]);
            differenzSendHelligkeit = Float.parseFloat(m_parameter[DoorWindow__Parameter_SendediffernzHelligkeit]);
        }
        catch (Exception e)
        {
            MainApplication.Logger.error("{}Fehler beim konvertieren der Sendedifferenzen  e:{}", TAG, e.toString());
        }
    }

    public int[] get_Objekt_Namen()
    {
        return m_Objekt_Namen;
    }

    public int[] get_Objekt_Typen()
    {
        return m_Objekt_Typen;
    }

    public int[] get_Objekt_Flags()
    {
        return m_Objekt_Flags;
    }

    public String[] get_Parameter()
    {
        return m_parameter;
    }

    public int get_ID()
    {
        return m_ID;
    }

    private void SendStatus(final String aString, int aIndex)
    {
        m_Service_Framework.get_Handler().sendMessage(Message.obtain(null, 1204, m_ID, aIndex, aString));
    }

    public void alles_beenden()
    {
        m_Handler.sendEmptyMessage(1202);
    }

    public void kommunikationsobjekt_empfangen(final String[] aString, final boolean[] aFlag)
    {
        // Only logs the value and flag of object 0; nothing is sent to the device.
        MainApplication.Logger.info("{}kommunikationsobjekt_empfangen {}  {}", TAG, aString[DoorWindow_OpenClose], aFlag[DoorWindow_OpenClose]);
    }

    private class Listener_DoorWindow_ implements DevicesChangeListener
    {
        @Override
        public void onGet_State(final JSONObject jsonobjektFeedback)
        {
            try
            {
                MainApplication.Logger.debug("{}onGet_State: {}", TAG, jsonobjektFeedback.toString() );

                // A missing bat object or value throws JSONException and ends the whole update.
                double battery = jsonobjektFeedback.getJSONObject("bat").getDouble("value");
                // Scaling by 2.55 turns 80 into 204.0; the battery threshold is compared against
                // this scaled value.
                battery = battery*2.55; // Wertebereich umrechnen

                JSONObject sensor = jsonobjektFeedback.optJSONObject("sensor");
                // beim ersten Feedback immer senden
                if (first == true)
                {
                    // "open" sends 1 and any other state text 0. An invalid reading sends nothing
                    // but first is still cleared, so this method does not send open/close again.
                    boolean is_valid = sensor.getBoolean("is_valid");
                    if (is_valid)
                    {
                        String sensorState = sensor.getString("state");
                        boolean state = sensorState.equals("open");
                        SendStatus(state ? "1" : "0", DoorWindow_OpenClose);
                    }
                    first = false;
                }
                JSONObject lux = jsonobjektFeedback.optJSONObject("lux");
                 // Brightness is optional: an absent or invalid lux object skips it and leaves
                 // lastSendHelligkeit unchanged.
                 if ( (lux != null) && (lux.getBoolean("is_valid")))
                 {
                     double helligkeit = lux.getDouble("value");

                    // With threshold 10 and last value 120, a reading of 126 gives 6 and is not
                    // sent; 135 gives 15, is sent and becomes the new last value.
                    if (Math.abs(lastSendHelligkeit - helligkeit) >= differenzSendHelligkeit)
                    {
                        SendStatus(Double.toString(helligkeit), DoorWindow_Helligkeit);
                        lastSendHelligkeit = (float) helligkeit;
                    }
                 }

                 JSONObject tmp = jsonobjektFeedback.optJSONObject("tmp");
                 // Temperature has no threshold here and is sent on every valid reading; the
                 // device gets its own threshold in onFirstTime.
                 if ( (tmp != null) && ! (tmp.toString().isEmpty()) && (tmp.getBoolean("is_valid")) )
                 {
                     double temperatur = tmp.getDouble("value");
                     SendStatus(Double.toString(temperatur), DoorWindow_Temperatur);
                 }

                 JSONObject accel = jsonobjektFeedback.optJSONObject("accel");
                 if ( (accel != null) && ! (accel.toString().isEmpty()) )
                 {
                     // Tilt and vibration are each scaled by 2.55 and sent on every feedback with
                     // an accel object; a tilt of 90 becomes 229.5.
                     double oeffnungswinkel = accel.getDouble("tilt") * 2.55;
                     SendStatus(Double.toString(oeffnungswinkel), DoorWindow_Oeffnungswinkel);
                     double vibration = accel.getDouble("vibration") * 2.55;
                     SendStatus(Double.toString(vibration), DoorWindow_Vibration);
                 }

                // The battery check comes after the optional sections, so a JSON error in them,
                // such as accel without tilt, skips the battery send.
                if (Math.abs(lastSendBatterie - battery) >= differenzSendBatterie)
                {
                    SendStatus(Double.toString(battery), DoorWindow_Batterie);
                    lastSendBatterie = (float) battery;
                }

                JSONObject wifi_Sta = jsonobjektFeedback.optJSONObject("wifi_sta");
                if ( (wifi_Sta != null) && ! (wifi_Sta.toString().isEmpty()) )
                {
                    // RSSI is sent unscaled on every feedback that has wifi_sta.
                    double rssi = wifi_Sta.getDouble("rssi");
                    SendStatus(Double.toString(rssi), DoorWindow_WiFi);
                }

            }
            catch (JSONException e)
            {
                // Only JSON errors are caught; values sent before the error stay sent.
                MainApplication.Logger.error("{}onGet_State  e:{}", TAG, e.toString());
            }
        }

        @Override
        public void onGet_Device_State(JSONObject jsonobjektFeedback, int status)
        {

        }

        @Override
        public void onReachable(boolean isReachable)
        {

        }

        @Override
        public void onTimer1_Allgemein_abgelaufen()
        {

        }

        @Override
        public void onTimer_send_Status_abgelaufen()
        {

        }

        @Override
        public void onFirstTime()
        {
            MainApplication.Logger.info("{}Haendler: {}", TAG, m_Handler );
            // Registers this device's handler with the web server before any setup message is
            // queued.
            m_Service_Framework.setHandleToWebServer(m_Handler);
            // Message 1217 carries the sensors path with parameter 1 appended as given, without
            // parsing.
            m_Handler.sendMessage(Message.obtain(null, 1217, "/sensors?temperature_threshold=" + m_parameter[DoorWindow__Parameter_SendediffernzTemperatur]));
            // Action messages are queued at 0, 500, 500, 500 and 2000 ms. close_url and open_url
            // pair the open/close object with "0" and "1"; dark, twilight and vibration carry a
            // null Feedback.
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213, new HTTP.Feedback_inc_all("actions?index=0&name=close_url&enabled=true&urls[]=", new Feedback(DoorWindow_OpenClose,"0"))),  0 );
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213, new HTTP.Feedback_inc_all("actions?index=0&name=open_url&enabled=true&urls[]=", new Feedback(DoorWindow_OpenClose,"1"))),   500 );
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213, new HTTP.Feedback_inc_all("actions?index=0&name=dark_url&enabled=true&urls[]=", null)),   500 );
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213, new HTTP.Feedback_inc_all("actions?index=0&name=twilight_url&enabled=true&urls[]=", null)),   500 );
            m_Handler.sendMessageDelayed(Message.obtain(null, 1213, new HTTP.Feedback_inc_all("actions?index=0&name=vibration_url&enabled=true&urls[]=", null)),   2000 );
            // Message 1207 is queued at 2500 ms, after the last action message at 2000 ms.
            m_Handler.sendEmptyMessageDelayed(1207, 2500);
            MainApplication.Logger.info("{}Status anfordern", TAG);
        }
    }
}
