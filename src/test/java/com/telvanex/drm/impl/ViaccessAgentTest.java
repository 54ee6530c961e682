/*
 * Checks ViaccessAgent's maturity-rating thresholds on a player with no stream. One test sets 12
 * and reads it back. It then shows that one above the authorised maximum raises
 * ERROR_BAD_ARGUMENTS and leaves 12 in place. The other test shows that asking for the content's
 * threshold without a stream fails with the same status code.
 */
package com.telvanex.drm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.telvanex.exceptions.VOException;
import com.telvanex.exceptions.VOStatusCode;
import com.telvanex.voplayer.VOPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViaccessAgentTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void maturityThresholdSetAndReadBack() throws Exception
    {
        ViaccessAgent agent = new ViaccessAgent(context, new VOPlayer(context));
        // Reads the authorised maximum first so the test can try a value just above it.
        int max = agent.getMaturityRatingMaxAuthorizedThreshold();
        agent.setMaturityRatingThreshold(12);
        assertEquals(12, agent.getMaturityRatingThreshold());
        try
        {
            agent.setMaturityRatingThreshold(max + 1);
            fail("above the authorised maximum");
        }
        catch (VOException e)
        {
            assertEquals(VOStatusCode.ERROR_BAD_ARGUMENTS, e.getStatusCode());
        }
        // The refused value must not have replaced the stored threshold.
        assertEquals(12, agent.getMaturityRatingThreshold());
    }

    @Test
    public void contentThresholdOfAPlayerWithoutStreamFails() throws Exception
    {
        ViaccessAgent agent = new ViaccessAgent(context, new VOPlayer(context));
        try
        {
            // A fresh player has no data source, so there is no content to read a threshold from.
            agent.getContentMaturityRatingThreshold();
            fail("no content handler");
        }
        catch (VOException e)
        {
            assertEquals(VOStatusCode.ERROR_BAD_ARGUMENTS, e.getStatusCode());
        }
    }
}
