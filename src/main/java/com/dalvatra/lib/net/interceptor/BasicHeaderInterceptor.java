/*
 * An OkHttp interceptor that copies each request with platform, OS version from DeviceUtil and the
 * app's version code from ManifestUtil as headers, then passes the copy on.
 */
package com.dalvatra.lib.net.interceptor;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.util.DeviceUtil;
import com.dalvatra.lib.util.ManifestUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds the client's basic headers to every request.
 */
public class BasicHeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any value already set under these names; the version code is 0 when
        // ManifestUtil cannot read the package.
        return chain.proceed(chain.request().newBuilder()
                .header("platform", "android")
                .header("osVersion", String.valueOf(DeviceUtil.getOSVersion()))
                .header("versionCode", String.valueOf(ManifestUtil.getVersionCode(Utils.getApp())))
                .build());
    }
}
