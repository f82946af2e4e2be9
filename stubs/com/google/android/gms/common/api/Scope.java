// Stand-in for Google Play services sign-in (a sign-in service, not rebuilt here): a requested
// permission scope, which the stand-in client does not check.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
