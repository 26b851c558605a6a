/*
 * setLights only records and prints each level and lights nothing, unlike a Nokia phone's
 * backlight.
 */
package com.nokia.mid.ui;

/**
 * Stand-in of the phone's Nokia UI API, which no registry serves: there is no backlight here, so
 * setLights keeps the level of each light and prints a line when one changes.
 */
public class DeviceControl {
    private static final int[] levels = {-1, -1, -1, -1};

    private DeviceControl() {
    }

    public static void setLights(int light, int level) {
        if (levels[light] != level) {
            levels[light] = level;
            System.out.println("Nokia light " + light + ": " + level);
        }
    }
}
