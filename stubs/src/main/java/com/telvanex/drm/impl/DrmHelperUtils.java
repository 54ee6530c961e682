// Stand-in for the DRM helpers of the player SDK: turns a status into a VOException.
package com.telvanex.drm.impl;

import com.telvanex.exceptions.VOException;
import com.telvanex.exceptions.VOStatusCode;

final class DrmHelperUtils
{
    private DrmHelperUtils()
    {
    }

    /** Always throws a VOException carrying the given status. */
    static void throwVOException(VOStatusCode statusCode) throws VOException
    {
        throw new VOException(statusCode);
    }
}
