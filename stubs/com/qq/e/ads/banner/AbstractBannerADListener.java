// Stand-in for the ad service SDK (banner listener); the real SDK is not part of this build.
package com.qq.e.ads.banner;

public abstract class AbstractBannerADListener {
    public abstract void onADReceiv();

    public abstract void onNoAD(int errorCode);
}
