package com.jalvazo.logger;

/**
 * Client of the project's server for one device; FileLogger keeps one per device id.
 */
public class CamaliotClient {
    private final String m_DeviceID;

    public CamaliotClient(String deviceId) {
        m_DeviceID = deviceId;
    }
}
