// Stand-in for the ad service's AdRequest (not the real ad SDK): an empty request, built by its
// Builder, with only the members this app calls.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
