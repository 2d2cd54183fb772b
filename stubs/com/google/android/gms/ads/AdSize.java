// Stand-in for the ad service's banner sizes: the ad service is not rebuilt here.
package com.google.android.gms.ads;

/**
 * Banner size; SMART_BANNER spans the screen's width.
 */
public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
