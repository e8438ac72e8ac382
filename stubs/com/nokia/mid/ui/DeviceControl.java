package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's DeviceControl on the emulator, which has no vibration motor: does nothing.
 */
public final class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
