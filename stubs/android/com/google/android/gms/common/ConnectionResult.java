/* Stand-in for Google Play services (a host that is not rebuilt here): the stand-in host is present, so the check answers SUCCESS. */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
