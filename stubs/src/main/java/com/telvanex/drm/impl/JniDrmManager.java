// Stand-in for the native DRM engine of the player SDK (its JNI entry points): handlers of contents
// and sessions holding a maturity rating threshold. Answers a status, plus a value where one is read.
package com.telvanex.drm.impl;

import com.telvanex.exceptions.VOStatusCode;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

final class JniDrmManager
{
    /**
     * The stand-in holds no subscriber card, so every session is authorised up to this rating,
     * and a new session starts at it.
     */
    private static final int MAX_AUTHORIZED_THRESHOLD = 18;
    /** The stand-in reads no rating from a content: every content is unrated (0). */
    private static final int UNRATED_CONTENT = 0;

    private static final Map<Long, String> handlers = new HashMap<Long, String>();
    private static final Map<Long, Integer> thresholds = new HashMap<Long, Integer>();
    private static long lastId = 0;

    private JniDrmManager()
    {
    }

    /** Opens a handler for a content; -1 without a content. */
    static synchronized long OpenHandler(String contentUri)
    {
        if (contentUri == null)
        {
            return -1;
        }
        handlers.put(++lastId, contentUri);
        return lastId;
    }

    static synchronized long OpenSession()
    {
        thresholds.put(++lastId, MAX_AUTHORIZED_THRESHOLD);
        return lastId;
    }

    static synchronized Map.Entry GetContentMaturityRatingThresholdByHandler(long handler)
    {
        if (!handlers.containsKey(handler))
        {
            return answer(VOStatusCode.ERROR_BAD_ARGUMENTS, 0);
        }
        return answer(VOStatusCode.SUCCESS, UNRATED_CONTENT);
    }

    static synchronized Map.Entry GetMaturityRatingMaxAuthorizedThreshold(long session)
    {
        if (!thresholds.containsKey(session))
        {
            return answer(VOStatusCode.ERROR_BAD_ARGUMENTS, 0);
        }
        return answer(VOStatusCode.SUCCESS, MAX_AUTHORIZED_THRESHOLD);
    }

    static synchronized Map.Entry GetMaturityRatingThreshold(long session)
    {
        Integer threshold = thresholds.get(session);
        if (threshold == null)
        {
            return answer(VOStatusCode.ERROR_BAD_ARGUMENTS, 0);
        }
        return answer(VOStatusCode.SUCCESS, threshold);
    }

    /** A threshold outside 0..the authorised maximum, or an unknown session, is refused. */
    static synchronized VOStatusCode SetMaturityRatingThreshold(long session, int threshold)
    {
        if (!thresholds.containsKey(session) || threshold < 0 || threshold > MAX_AUTHORIZED_THRESHOLD)
        {
            return VOStatusCode.ERROR_BAD_ARGUMENTS;
        }
        thresholds.put(session, threshold);
        return VOStatusCode.SUCCESS;
    }

    private static Map.Entry answer(VOStatusCode status, int value)
    {
        return new AbstractMap.SimpleImmutableEntry<VOStatusCode, Integer>(status, value);
    }
}
