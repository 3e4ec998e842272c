package com.dalvatra.lib.update;

import com.dalvatra.lib.net.NetClient;

public class HttpHolder {

    private IResponseInterceptor responseInterceptor;

    public static HttpHolder instance = new HttpHolder();

    public void initHttp() {
        responseInterceptor = new IResponseInterceptor();
        NetClient.Builder builder = NetClient.Builder.newBuilder();
        builder.hostUrl("https://update-server.example");
        NetClient.getInstance().init(builder);
        NetClient.getInstance().setmInterceptor(responseInterceptor);
    }


    public IResponseInterceptor getResponseInterceptor() {
        return responseInterceptor;
    }


}
