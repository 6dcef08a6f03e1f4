package com.pvr.tobservice.enums;

/** Stand-in for the headset vendor's ToB service enum: the constants that the program uses. */
public enum PBS_SystemFunctionSwitchEnum {
    SFS_SHORTCUT_SHOW_RECORD_UI, SFS_AUTOSLEEP, SFS_POWER_CTRL_WIFI_ENABLE, SFS_SYSTEM_UPDATE, SFS_SECURITY_ZONE_PERMANENTLY, SFS_SET_DEFAULT_SAFETY_ZONE, SFS_COMBINATION_KEY
}
