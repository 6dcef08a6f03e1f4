package com.pvr.tobservice.enums;

/** Stand-in for the headset vendor's ToB service enum: the constants that the program uses. */
public enum PBS_PackageControlEnum {
    PACKAGE_SILENCE_INSTALL, PACKAGE_SILENCE_UNINSTALL
}
