// Stand-in for the Viaccess DRM agent interface of the player SDK: the maturity rating calls.
package com.telvanex.drm;

import com.telvanex.exceptions.VOException;

public interface VOViaccessAgent
{
    int getContentMaturityRatingThreshold() throws VOException;

    int getMaturityRatingMaxAuthorizedThreshold() throws VOException;

    int getMaturityRatingThreshold() throws VOException;

    void setMaturityRatingThreshold(int mrThreshold) throws VOException;
}
