// Stand-in for the player engine of the SDK: VOPlatformAnalyzer, the engine's probes of the CPU,
// memory and decoders. Plain: it measures the JVM it runs on; there is no GPU and no native
// decoder list to probe.
package com.telvanex.voplayer;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class VOPlatformAnalyzer
{
    // Keeps the benchmark loop's result alive
    private static long sink;

    /** kHz, from cpufreq of cpu0; 0 when the system does not tell */
    public static int getCpuMaxFrequency()
    {
        try (BufferedReader reader = new BufferedReader(new FileReader(
                "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq")))
        {
            return Integer.parseInt(reader.readLine().trim());
        }
        catch (IOException | RuntimeException e)
        {
            return 0;
        }
    }

    /** Texture uploads per ms: 0, there is no GPU here. */
    public static int doGPUBenchmark()
    {
        return 0;
    }

    /** MB copied per second, over 16 copies of 1 MB */
    public static int doCopyBenchmark()
    {
        byte[] from = new byte[1 << 20];
        byte[] to = new byte[1 << 20];
        long start = System.nanoTime();
        for (int i = 0; i < 16; i++)
            System.arraycopy(from, 0, to, 0, from.length);
        long ns = Math.max(1, System.nanoTime() - start);
        return (int) (16L * 1000000000L / ns);
    }

    /** Multiply-adds per microsecond over a fixed loop */
    public static int doCPUBenchmark()
    {
        final int rounds = 1000000;
        long acc = 1;
        long start = System.nanoTime();
        for (int i = 0; i < rounds; i++)
            acc = acc * 31 + i;
        long ns = Math.max(1, System.nanoTime() - start);
        sink = acc;
        return (int) (rounds * 1000L / ns);
    }

    public static String getLibraryArch()
    {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : System.getProperty("os.arch");
    }

    /** The engine asks its native decoder list, which this machine does not have: none found. */
    public static String getCodecName(Context context)
    {
        return null;
    }

    /** 0: no decoder, so no colour format */
    public static int getCodecColorFormat(Context context)
    {
        return 0;
    }
}
