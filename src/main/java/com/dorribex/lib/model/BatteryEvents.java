/*
 * Names the two battery event kinds: percentage and state.
 */
package com.dorribex.lib.model;

public class BatteryEvents {

    public enum BatteryEvent {
        BATTERY_PERCENTAGE, BATTERY_STATE
    }
}
