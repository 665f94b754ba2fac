/*
 * Stand-in for Nokia's device API (com.nokia.mid.ui.DeviceControl), which no registry serves.
 * It is not the device's code: it holds only the member the game calls, and prints the call
 * on standard output instead of running a vibration motor.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
        System.out.println("DeviceControl.startVibra " + frequency + " " + duration);
    }
}
