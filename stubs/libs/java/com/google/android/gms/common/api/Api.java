// Stand-in for com.google.android.gms.common.api.Api (play-services-base, which only play-services-location brings
// in): the token that names an API for GoogleApiClient.Builder.addApi. The only one is LocationServices.API.
package com.google.android.gms.common.api;

public final class Api {
}
