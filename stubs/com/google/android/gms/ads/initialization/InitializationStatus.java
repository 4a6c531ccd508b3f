// Stand-in for the Google Mobile Ads SDK initialisation status (nothing reads it).
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
