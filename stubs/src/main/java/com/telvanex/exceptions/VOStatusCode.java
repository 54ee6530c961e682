// Stand-in for the status codes of the player SDK's DRM layer: only the codes the project's code
// and the DRM stand-ins use.
package com.telvanex.exceptions;

/**
 * Status of an SDK or DRM engine operation.
 */
public enum VOStatusCode
{
    SUCCESS,
    ERROR_GENERAL_FAILURE,
    ERROR_BAD_ARGUMENTS,
    ERROR_FILE_ACCESS,
    ERROR_NOT_SUPPORTED,
    ERROR_DRM_CONTENT_NOT_RECOGNIZED;
}
