package fr.m2m.hal.fw;

/** Firmware category; its image is read from firmware/&lt;name&gt;.bin under the HAL root. */
public enum EnumFirmwareCategory
{
    STANDARD,
    TFM,
    ATFM
}
