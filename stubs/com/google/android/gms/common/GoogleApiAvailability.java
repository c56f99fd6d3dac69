// Stand-in for Google Play services' availability check (play-services-base is served, but it reports SUCCESS only
// on a device that has the Google-signed Play services app, which these machines lack). Play services here are the
// stand-in store of com.android.billingclient.api, which is always there.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() { return INSTANCE; }

    public int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
}
