/*
 * Works out what kind of device answers at the address in Parameter[0] and hands the result back
 * to the service framework. The constructor gives that address to HTTP and installs a listener. On
 * first contact the listener registers the inherited handler with the framework and posts message
 * 1205 to it. When a device-state reply arrives, the type is read from "device"/"type" for Typ 1
 * or from "app" for Typ 2. A non-empty type sends this whole object to the framework handler as
 * message 1206, where the getters expose ID, DeviceID, parameters and type.
 */
package com.sytavik.knxpressoshelly.devices;

import android.os.Handler;
import android.os.Message;

import com.sytavik.knxpressoshelly.MainApplication;
import com.sytavik.knxpressoshelly.ServiceFramework;

import org.json.JSONException;
import org.json.JSONObject;

public class Check_Device  extends HTTP {


    private String m_device_Type;

    private final int m_ID;
    private final int m_DeviceID;
    private final String[] m_Parameter;

    /**
     * Reference to the outer instance, used as the message payload from inside the listener.
     */
    private final Check_Device m_Check_Device = this;

    private final ServiceFramework m_Service_framework;

    private final String TAG = "Check_Device : ";


    public Check_Device(ServiceFramework service, int ID, int DeviceID, String[] Parameter) {
        super(Parameter[0],service.getApplicationContext());
        m_Service_framework = service;
        m_ID = ID;
        m_DeviceID = DeviceID;
        m_Parameter = Parameter;
        MainApplication.Logger.info(TAG+"Konstruktor IP: {}",Parameter[0]);
        set_DevicesChangeListener(new Listener_Check_Device());
    }

    private class Listener_Check_Device implements DevicesChangeListener
    {

        @Override
        public void onReachable(boolean Reachable) {

        }                                       // Device ist nun wieder zu erreichen oder nun nicht mehr zu erreichen

        @Override
        public void onFirstTime() {
            // The handler must be registered with the framework before message 1205 is posted on
            // it.
            m_Service_framework.setHandleToWebServer(m_Handler);
            m_Handler.sendEmptyMessage(1205);   // Prüfen ob es ein verwertbares device ist


        }

        @Override
        public void onTimer1_Allgemein_abgelaufen() {
            MainApplication.Logger.error(TAG + "ID:{} onTimer1_Allgemein_abgelaufen wurde aufgerufen warum?",m_ID);
        }
        @Override
        public void onTimer_send_Status_abgelaufen() {
        }

        @Override
        public void onGet_State(JSONObject Data) {
        }
        @Override
        public void onGet_Device_State(final JSONObject Data, int Typ) {   // Devicestate, was für einen Device Typ liegt dahinter,
            MainApplication.Logger.info(TAG + "onGet_Device_State: {}",Data.toString());
            if (Typ == 1 )    {  // Gen1 - Geräte Check
                String tempstr = Data.optString("device");
                try {
                    final JSONObject jsonObject;
                    // When "device" has content it is parsed as an object of its own and "type" is
                    // read from it; otherwise "type" is looked for at the top level of Data.
                    if (!tempstr.isEmpty()) {jsonObject = new JSONObject(tempstr);} else {jsonObject = Data;}
                    m_device_Type = jsonObject.optString("type");
                } catch (JSONException e) {
                    MainApplication.Logger.error(TAG + "ID:{} Check_Device: Fehler bei analysieren vom JSON e:{}", m_ID, e.toString());
                }
            }
            else if (Typ == 2)                      { // Gen2 - Geräte Check
                m_device_Type = Data.optString("app");
            }


            // A Typ other than 1 or 2 leaves m_device_Type unchanged, so a type found earlier
            // would be reported again. A missing key yields an empty string, which sends nothing.
            if((m_device_Type != null) && (!m_device_Type.isEmpty())) {
                m_Service_framework.get_Handler().sendMessage(Message.obtain(null, 1206, m_Check_Device));
                MainApplication.Logger.info(TAG + "ID:{}  Type:{}", m_ID, m_device_Type);
            }
        }

    }

    public String[] get_Parameter() {
        return m_Parameter;
    }

    public String get_device_Type() {
        return m_device_Type;
    }

    public int get_ID() {
        return m_ID;
    }

    public int get_DeviceID() {
        return  m_DeviceID;
    }


    public Handler getHandle(){
        return m_Handler;
    }
}
