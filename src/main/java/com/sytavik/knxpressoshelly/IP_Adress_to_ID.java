package com.sytavik.knxpressoshelly;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each device's IP address to its element ID. Device constructors write it on the main
 * thread; the web server reads it on its own thread to tell which device called back.
 */
public class IP_Adress_to_ID {
    private final Map<String, Integer> m_IP_to_ID = new ConcurrentHashMap<>();

    public void setIP_Adr_ID(String ip, int id) {
        m_IP_to_ID.put(ip, id);
    }

    /**
     * Returns -1 for an address that no device has.
     */
    public int getID_from_IP_Adr(String ip) {
        Integer id = m_IP_to_ID.get(ip);
        return id == null ? -1 : id;
    }
}
