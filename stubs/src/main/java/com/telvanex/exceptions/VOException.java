// Stand-in for the exception of the player SDK: carries a VOStatusCode.
package com.telvanex.exceptions;

/**
 * Checked exception thrown by the SDK's DRM agents, carrying the failing status.
 */
public class VOException extends Exception
{
    private final VOStatusCode statusCode;

    public VOException(VOStatusCode statusCode)
    {
        super(String.valueOf(statusCode));
        this.statusCode = statusCode;
    }

    public VOStatusCode getStatusCode()
    {
        return statusCode;
    }
}
