// Stand-in for the player engine of the SDK: VOSurfaceView, the view the engine renders video into
// (declared in layouts).
package com.telvanex.voplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VOSurfaceView extends SurfaceView
{
    public VOSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
