/*
 * Points the shared NetClient singleton at the update host, which comes from the update.server.url
 * system property or a built-in default. It then installs a new IResponseInterceptor. initHttp
 * must run before any request is made.
 */
package com.dalvatra.lib.update;

import com.dalvatra.lib.net.NetClient;

public class HttpHolder {

    private IResponseInterceptor responseInterceptor;

    public static HttpHolder instance = new HttpHolder();

    public void initHttp() {
        responseInterceptor = new IResponseInterceptor();
        NetClient.Builder builder = NetClient.Builder.newBuilder();
        // The system property points the check at another server, such as one on this machine.
        builder.hostUrl(System.getProperty("update.server.url", "https://update-server.example"));
        NetClient.getInstance().init(builder);
        NetClient.getInstance().setmInterceptor(responseInterceptor);
    }


    public IResponseInterceptor getResponseInterceptor() {
        return responseInterceptor;
    }


}
