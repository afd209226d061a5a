package com.zenvirio.trucktax.eld.utils;

// Feature switches that decide whether the HOS log's event and edit views are shown
public class VisibilityConstants {
    public static boolean eventSwitch;
    public static boolean eventEdit;
}
