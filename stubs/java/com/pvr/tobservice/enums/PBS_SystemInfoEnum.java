package com.pvr.tobservice.enums;

/** Stand-in for the headset vendor's ToB service enum: the constants that the program uses. */
public enum PBS_SystemInfoEnum {
    EQUIPMENT_SN, EQUIPMENT_MODEL, DEVICE_IP, WIFI_NAME_CONNECTED
}
