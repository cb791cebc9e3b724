/*
 * The small starter of the host's stand-ins (DESIGN.md "The start"): once per JVM it runs the
 * cloud replacement, one 4-channel DVR device stand-in registered in the cloud, and the LAN-search
 * responder, and points HBSearchDevice at the responder (system properties hbsearch.host and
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

    private HostStarter() {
    }

    /** Starts cloud, default device and LAN-search responder; later calls do nothing. */
    public static synchronized void startAll() {
        if (sCloud != null) {
            return;
        }
        sCloud = CloudServer.start();
        sLan = new LanSearchResponder();
        int lanPort = sLan.start();
        System.setProperty("hbsearch.host", "127.0.0.1");
        System.setProperty("hbsearch.port", String.valueOf(lanPort));
        DeviceStandIn device = new DeviceStandIn(DEVICE_SN, DEVICE_USER, DEVICE_PASSWORD,
                DEVICE_CHANNELS);
        device.setDeviceName(DEVICE_NAME);
        sDevice = startDevice(device, true);
    }

    /**
     * Starts one more device stand-in, adds it to the LAN-search answers and, if asked, registers
     * it in the cloud at 127.0.0.1 and its port. Starts everything else first if needed.
     */
    public static synchronized DeviceStandIn startDevice(String sn, String user, String password,
            int channels, boolean zeroChannel, boolean registerInCloud) {
        startAll();
        DeviceStandIn device = new DeviceStandIn(sn, user, password, channels);
        device.setZeroChannel(zeroChannel);
        return startDevice(device, registerInCloud);
    }

    /** Starts a device set up by the caller (e.g. on another loopback address), as above. */
    public static synchronized DeviceStandIn startDevice(DeviceStandIn device, boolean registerInCloud) {
        startAll();
        int port = device.start();
        sLan.add(device);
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

    public static synchronized LanSearchResponder getLan() {
        return sLan;
    }
}
