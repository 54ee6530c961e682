// Stand-in for the Google Cast framework: CastDevice, the receiver device of a session.
package com.google.android.gms.cast;

public class CastDevice {}
