package fr.m2m.hal.settings.data.interfaces.full;

/** The settings that configure sends to the instrument. */
public interface IFullSettingsData
{
    int getFramePeriodMs();
}
