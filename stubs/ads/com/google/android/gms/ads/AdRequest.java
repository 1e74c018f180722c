// Stand-in for Google's ads library, which the registries here do not serve: an ad request that
// carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
