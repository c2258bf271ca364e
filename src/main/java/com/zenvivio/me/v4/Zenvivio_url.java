/*
 * Builds the cloud API addresses from one https host, with every path ending in a slash. It also
 * hands callers a fresh OkHttp client and the store key from resources.
 */
package com.zenvivio.me.v4;

import com.squareup.okhttp.OkHttpClient;

/**
 * Addresses of the cloud services.
 */
public class Zenvivio_url {
    private static final String API_HOST = "api.zenvivio.me";
    private static final String API_URL = "https://" + API_HOST;

    /**
     * A new client each call, since callers change its timeouts and add interceptors.
     */
    public static OkHttpClient getHttpClient() {
        return new OkHttpClient();
    }

    /**
     * The authority of the share-link service, used with scheme https.
     */
    public static String getGenShareUrl() {
        return API_HOST;
    }

    public static String getv4memberinfoUrl() {
        return API_URL + "/v4/member/info/";
    }

    public static String getv4GetProductUrl() {
        return API_URL + "/v4/products/";
    }

    /**
     * The purchase's signature is appended by the caller.
     */
    public static String getv4SetProductUrl() {
        return API_URL + "/v4/purchase/";
    }

    public static String getv4SetPromoteCodeUrl(String code) {
        return API_URL + "/v4/promote/" + code + "/";
    }

    /**
     * The store's public key, from the iab_key setting.
     */
    public static String getIABKEY() {
        // Goes through Application.getInstance, so it works only after Application.onCreate has
        // run.
        return Application.getInstance().getString(R.string.iab_key);
    }
}
