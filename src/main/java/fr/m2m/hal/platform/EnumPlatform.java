/*
 * Platforms for initialize; each _EMU value selects its base platform's class.
 */
package fr.m2m.hal.platform;

public enum EnumPlatform
{
    GEKKO,
    GEKKO_EMU,
    MANTIS,
    MANTIS_EMU,
    SALAMANDER,
    SALAMANDER_EMU,
    PANTHER,
    PANTHER_EMU
}
