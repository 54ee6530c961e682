// Stand-in for the player engine of the SDK: VOFragmentationManager, the engine's table of devices
// whose decoders need a different codec type. Plain: the table is empty.
package com.telvanex.voplayer;

import android.content.Context;

public class VOFragmentationManager
{
    /** 0: no exception for this device (the stand-in knows no device that needs one) */
    public static int getCodecTypeException(Context context, boolean secure)
    {
        return 0;
    }
}
