// Stand-in for Google Play services' Plus: only the API name a GoogleApiClient is built with.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {

    public static final Api<Object> API = new Api<Object>("Plus.API");
}
