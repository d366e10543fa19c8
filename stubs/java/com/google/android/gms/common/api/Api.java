// Stand-in for Google Play services (com.google.android.gms): an API a client asks for.
package com.google.android.gms.common.api;

public final class Api {
}
