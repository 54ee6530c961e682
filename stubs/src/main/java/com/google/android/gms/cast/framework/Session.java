// Stand-in for the Google Cast framework: Session, a connection to a receiver device.
package com.google.android.gms.cast.framework;

public abstract class Session {}
