// Stand-in for the player engine of the SDK: VODeviceAdaptation, the engine's rating of the
// device. Plain: cores times the maximum clock.
package com.telvanex.voplayer;

public class VODeviceAdaptation
{
    /** Available cores x max frequency in MHz (0 when the frequency is unknown) */
    public static int getCpuScore()
    {
        return Runtime.getRuntime().availableProcessors() * (VOPlatformAnalyzer.getCpuMaxFrequency() / 1000);
    }
}
