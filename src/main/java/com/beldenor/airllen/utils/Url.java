package com.beldenor.airllen.utils;

public class Url {
    public static final String mDomain = "api.vendor.example";//域名
    /**
     * Every endpoint below is built from mUrl: the JVM system property "airllen.url" when it is
     * set (runs point it at the stand-in server), else mDomain over HTTPS, so changing mDomain
     * moves all of them.
     */
    public static final String mUrl = System.getProperty("airllen.url", "https://" + mDomain);//主URL
    public static final String mUpdate = mUrl + "/app/api/update";//APP检测更新
    public static final String mInstruction = mUrl + "/downloads/instructions.pdf";//软件使用说明书
    public static final String mBind = mUrl + "/app/api/bind";//绑定接口
    public static final String mUnBind = mUrl + "/app/api/unbind";//解绑接口

}
