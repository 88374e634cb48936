// Stand-in for Play services (play-services-base): the result handed to
// OnConnectionFailedListener. The stand-in client never fails, so it carries nothing.
package com.google.android.gms.common;

public class ConnectionResult {
}
