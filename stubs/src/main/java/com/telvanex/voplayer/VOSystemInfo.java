// Stand-in for the player engine of the SDK: VOSystemInfo, the device facts the engine reads to
// choose its decoders (filled by VOSystemInfoRetriever).
package com.telvanex.voplayer;

public class VOSystemInfo
{
    public int androidVersion;
    public String deviceModel;
    public String deviceManufacturer;
    public String deviceProduct;
    public String deviceBrand;
    public String deviceName;
    public String deviceBoard;
    public String devicePlatform;
    public boolean isEmulator;
    public boolean isTV;
    public String osArch;
    public String libArch;

    public String codecName;
    public String secureCodecName;
    public String codecNameHevc;
    public String secureCodecNameHevc;
    public int codecColorFormat;
    public boolean codecAdaptivePlaybackSupported;
    /** -1 until VOFragmentationManager has been asked */
    public int codecTypeException = -1;

    public int screenWidth;
    public int screenHeight;

    /** kHz */
    public int cpuMaxFrequency;
    public int cpuCount;
    public int cpuScore;
    public int cpuBenchmarkScore;
    public int gpuTextureUpScore;
    public int copyBenchmarkScore;

    public int audioChannels;
    public int[] audioEncodings;
}
