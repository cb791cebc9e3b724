/*
 * The small starter of the host's stand-ins (DESIGN.md "The start"): once per JVM it runs the
 * cloud replacement, the stream-media relay it names, one 4-channel DVR device stand-in registered in
 * the cloud, and the LAN-search responder, and points HBSearchDevice at the responder (system properties hbsearch.host and
 * hbsearch.port). Tests that need more devices call startDevice.
 */
package com.brimeza.maziviewer.host;

/**
 * Starts the stand-ins once and hands them out.
 */
public final class HostStarter {

    /** The default device: serial, credentials, channels. */
    public static final String DEVICE_SN = "1a2b3c4d";
    public static final String DEVICE_USER = "admin";
    public static final String DEVICE_PASSWORD = "888888";
    public static final int DEVICE_CHANNELS = 4;
    public static final String DEVICE_NAME = "Home DVR";

    private static CloudServer sCloud;
    private static DeviceStandIn sDevice;
    private static LanSearchResponder sLan;
    private static RelayStandIn sRelay;

    private HostStarter() {
    }

    /** Starts cloud, relay, default device and LAN-search responder; later calls do nothing. */
    public static synchronized void startAll() {
        if (sCloud != null) {
            return;
        }
        sCloud = CloudServer.start();
        sRelay = new RelayStandIn(sCloud);
        sCloud.setRelay("127.0.0.1", sRelay.start());
        sLan = new LanSearchResponder();
        int lanPort = sLan.start();
        System.setProperty("hbsearch.host", "127.0.0.1");
        System.setProperty("hbsearch.port", String.valueOf(lanPort));
        DeviceStandIn device = new DeviceStandIn(DEVICE_SN, DEVICE_USER, DEVICE_PASSWORD,
                DEVICE_CHANNELS);
        device.setDeviceName(DEVICE_NAME);
        sDevice = startDevice(device, true, true);
    }

    /**
     * Starts one more device stand-in, adds it to the LAN-search answers and, if asked, registers
     * it in the cloud at 127.0.0.1 and its port. Starts everything else first if needed.
     */
    public static synchronized DeviceStandIn startDevice(String sn, String user, String password,
            int channels, boolean zeroChannel, boolean registerInCloud) {
        return startDevice(sn, user, password, channels, zeroChannel, registerInCloud, true);
    }

    /** The same; a device away from the LAN (lanSearch false) is not in the LAN-search answers. */
    public static synchronized DeviceStandIn startDevice(String sn, String user, String password,
            int channels, boolean zeroChannel, boolean registerInCloud, boolean lanSearch) {
        startAll();
        DeviceStandIn device = new DeviceStandIn(sn, user, password, channels);
        device.setZeroChannel(zeroChannel);
        return startDevice(device, registerInCloud, lanSearch);
    }

    /** Starts a device set up by the caller (e.g. on another loopback address), as above. */
    public static synchronized DeviceStandIn startDevice(DeviceStandIn device, boolean registerInCloud) {
        startAll();
        return startDevice(device, registerInCloud, true);
    }

    private static DeviceStandIn startDevice(DeviceStandIn device, boolean registerInCloud,
            boolean lanSearch) {
        int port = device.start();
        if (lanSearch) {
            sLan.add(device);
        }
        if (registerInCloud) {
            sCloud.registerDevice(device.getSn(), device.getDeviceName(), device.getChannelCount(),
                    device.getUser(), device.getPassword(), device.getHost(), port);
        }
        return device;
    }

    public static synchronized DeviceStandIn getDevice() {
        return sDevice;
    }

    public static synchronized CloudServer getCloud() {
        return sCloud;
    }

    public static synchronized RelayStandIn getRelay() {
        return sRelay;
    }

    public static synchronized LanSearchResponder getLan() {
        return sLan;
    }
}
