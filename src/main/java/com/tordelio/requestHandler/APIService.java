/*
 * Retrofit interface with one form-encoded POST to a URL given for each call, sending the
 * credentials, a device id, the device type and the app version, and emitting the response body as
 * a String.
 */
package com.tordelio.requestHandler;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface APIService {

    @FormUrlEncoded
    @POST
    Observable<String> login(@Url String url, @Field("username") String userName, @Field("password") String password,
                             @Field("unique_number") String uniqueNumber, @Field("device_type") String deviceType,
                             @Field("app_version") String appVersion);
}
