// Stand-in for Nokia's com.nokia.mid.ui.DeviceControl (Nokia UI API, served by no registry):
// the phone's lights and vibrator are a device, so each call prints one line of what it would do.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
        System.out.println("DeviceControl: lights " + num + " at " + level);
    }

    public static void startVibra(int frequency, long duration) {
        System.out.println("DeviceControl: vibra " + frequency + " for " + duration + " ms");
    }
}
