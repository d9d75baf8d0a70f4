/*
 * Retrofit interface for one backend: a time call, plus fetching, listing and uploading tokens and
 * binding a device. Each method returns an unexecuted Call that the caller must execute or
 * enqueue, and the response is a fastjson JSONObject. Every method except getTime takes
 * per-request headers through a HeaderMap.
 */
package com.syrifen.qrlib.rest;

import com.alibaba.fastjson.JSONObject;
import com.syrifen.qrlib.rest.json.BindDevice;
import com.syrifen.qrlib.rest.json.PostToken;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface Service {

    @GET("/time")
    Call<JSONObject> getTime();

    /**
     * Both arguments go into the query string, for example account=a and total=5. Because the path
     * starts with a slash, Retrofit resolves it from the host root of the base URL.
     */
    @GET("/api/token")
    Call<JSONObject> getToken(@HeaderMap Map<String, String> headers, @Query("account") String account, @Query("total") int total);

    @GET("/api/token/list")
    Call<JSONObject> getTokenList(@HeaderMap Map<String, String> headers, @Query("tokenId") String tokenId);

    /**
     * The whole list is serialized as one JSON array body.
     */
    @POST("/api/token")
    Call<JSONObject> postToken(@HeaderMap Map<String, String> headers, @Body List<PostToken> postTokens);

    @PUT("/api/device")
    Call<JSONObject> bindDevice(@HeaderMap Map<String, String> headers, @Body BindDevice device);
}
