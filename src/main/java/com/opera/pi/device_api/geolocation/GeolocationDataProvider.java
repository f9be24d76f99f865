package com.opera.pi.device_api.geolocation;

/**
 * Geolocation turns an exception from any of these methods into -1, and a false configure() into
 * "not available".
 */
public interface GeolocationDataProvider {
    /*
    *  return: boolean false not available
    */
    public boolean configure();

    /*
     *  return: -  0 : success
     *          - -1 : fail
     *          - -9 : not available
     */
    public int getGPSPosition();

    public void stopGPSPosition();

    /*
     *  return: -  0 : success
     *          - -1 : fail
     *          - -9 : not available
     */
    public int getRadioData();

    public void stopRadio();

    /*
     *  return: -  0 : success
     *          - -1 : fail
     */
    public int getWifiData();

    public void stopWifi();
}
