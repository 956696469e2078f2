/*
 * Factory that hands callers a new CaptureHal behind IHAL.
 */
package fr.m2m.hal;

public class CaptureHalApiProvider
{
    public static IHAL getHAL()
    {
        return new CaptureHal();
    }
}
