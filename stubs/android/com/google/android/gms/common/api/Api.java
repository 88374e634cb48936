// Stand-in for Play services (play-services-base): marks an API given to
// GoogleApiClient.Builder.addApi (only LocationServices.API here).
package com.google.android.gms.common.api;

public final class Api {
}
