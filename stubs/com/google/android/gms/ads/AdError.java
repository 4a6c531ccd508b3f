// Stand-in for the Google Mobile Ads SDK show error (never raised here).
package com.google.android.gms.ads;

public final class AdError {
}
