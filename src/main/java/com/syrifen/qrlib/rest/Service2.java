/*
 * Retrofit interface for a second, versioned backend. Apart from the GET time sync, every call is
 * a POST with a JSON body built from the rest.json request classes and sends caller-supplied
 * headers.
 */
package com.syrifen.qrlib.rest;

import com.alibaba.fastjson.JSONObject;
import com.syrifen.qrlib.rest.json.BindDevice;
import com.syrifen.qrlib.rest.json.CheckBalances;
import com.syrifen.qrlib.rest.json.TokenJson;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface Service2 {

    @GET("/api/v1/synctime")
    Call<JSONObject> getTime();

    /**
     * Unlike Service.getToken, the account and total travel inside the TokenJson body rather than
     * as query parameters.
     */
    @POST("/api/v1/issue")
    Call<JSONObject> getToken(@HeaderMap Map<String, String> headers, @Body TokenJson tokenJson);

    @POST("/api/v1/register")
    Call<JSONObject> bindDevice(@HeaderMap Map<String, String> headers, @Body BindDevice device);

    @POST("/api/v1/checkBalances")
    Call<JSONObject> checkBalances(@HeaderMap Map<String, String> headers, @Body CheckBalances checkBalances);
}
