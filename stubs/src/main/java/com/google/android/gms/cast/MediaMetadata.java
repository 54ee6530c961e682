// Stand-in for the Google Cast framework: MediaMetadata, the description of loaded media (title,
// images). The in-memory receiver only carries it.
package com.google.android.gms.cast;

public class MediaMetadata {}
