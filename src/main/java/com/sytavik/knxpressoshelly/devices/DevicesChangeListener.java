/*
 * Callbacks that each device listener implements for reachability, state JSON, device state with a
 * flag, two timer expiries and first-time setup.
 */
package com.sytavik.knxpressoshelly.devices;

import org.json.JSONObject;

public interface DevicesChangeListener {

    void onReachable(boolean reachable);
    void onGet_State(JSONObject State);
    void onGet_Device_State(JSONObject State, int Flag);
    void onTimer1_Allgemein_abgelaufen();
    void onTimer_send_Status_abgelaufen();
    void onFirstTime();

}
