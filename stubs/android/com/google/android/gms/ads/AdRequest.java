// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which is not
// available here. Only the members that data/Ads.java calls.
package com.google.android.gms.ads;

/**
 * Stand-in for an ad request. It carries nothing, since no ad is ever requested.
 */
public class AdRequest {

    private AdRequest() {
    }

    /**
     * Builds an empty {@link AdRequest}.
     */
    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
