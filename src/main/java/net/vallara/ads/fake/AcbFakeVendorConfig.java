/*
 * Builds the vendor config attached to test-mode fake ads. The private constructor leaves the
 * static factory, which returns a new config on every call, as the only way to create one.
 */
package net.vallara.ads.fake;

import net.vallara.ads.base.AcbVendorConfig;

/**
 * Vendor of the test-mode fake ads ("all_fake", "fake_when_no_fill"): named "FAKE", no SDK.
 */
public class AcbFakeVendorConfig extends AcbVendorConfig {
    public static final String NAME = "FAKE";

    private AcbFakeVendorConfig(String placementName) {
        super(NAME, placementName, new String[]{"fake"}, 0f, -1f, false, 1, null, null);
    }

    public static AcbVendorConfig createVendorConfig(String placementName) {
        return new AcbFakeVendorConfig(placementName);
    }
}
