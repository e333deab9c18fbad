// Plain stand-in for Kuaishou's ad SDK: an image of a native ad.
package com.kwad.sdk.api;

public interface KsImage {
    String getImageUrl();
}
