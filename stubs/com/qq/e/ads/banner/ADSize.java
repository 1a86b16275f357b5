// Stand-in for the ad service SDK (banner size); the real SDK is not part of this build.
package com.qq.e.ads.banner;

public class ADSize {
    public static final ADSize BANNER = new ADSize();

    private ADSize() {
    }
}
