/*
 * Multiplexer choices passed to IHAL.initialize together with the platform.
 */
package fr.m2m.hal.platform;

public enum EnumMuxUS
{
    MUX_16x64,
    MUX_32x128,
    MUX_64x64,
    MUX_64x128,
    MUX_128x128
}
