/*
 * Modes that the engine's start takes; only visualization exists.
 */
package fr.m2m.hal;

public enum EAcquisitionMode
{
    VISUALIZATION
}
