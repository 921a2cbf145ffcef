package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. With no ad network behind
 * the stand-ins, a request carries nothing.
 */
public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static final class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
