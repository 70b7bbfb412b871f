package com.lordevia.wrapper;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Callers go through the public api field.
 */
public class NetworkHelper {
    public API api;

    public NetworkHelper() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY level logs every request and response body in full.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(logging);

        Retrofit.Builder builder = new Retrofit.Builder()
            .baseUrl("https://api.analytics-service.example/")
            .addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.client(httpClient.build()).build();

        api = retrofit.create(API.class);
    }

    /**
     * Both calls post an SBEvent as Gson JSON and return the unparsed body.
     */
    public interface API {
        @POST("/api/v1/analytic/send")
        Call<ResponseBody> logSend(@Body SBEvent event);

        @POST("/api/v1/analytic/receive")
        Call<ResponseBody> logReceive(@Body SBEvent event);
    }
}
