package com.tordelio.requestHandler;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiUtils {

    /** Each call names its own URL (@Url); this base only completes relative ones. */
    private static final String BASE_URL = "http://localhost/";

    /**
     * Builds a new client on every call. Scalars lets the body come back as a String, and the
     * RxJava2 adapter wraps the call in an Observable.
     */
    public static APIService getAPIService() {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(APIService.class);
    }
}
