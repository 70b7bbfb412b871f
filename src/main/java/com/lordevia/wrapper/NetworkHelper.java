package com.lordevia.wrapper;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Callers go through the public api field. The server's URL is the system property sb.api.url.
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
            .baseUrl(System.getProperty("sb.api.url", "https://api.analytics-service.example/"))
            .addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.client(httpClient.build()).build();

        api = retrofit.create(API.class);
    }

    /**
     * Both analytics calls post an SBEvent as Gson JSON and return the unparsed body; getConfig
     * reads the app's config by its API key.
     */
    public interface API {
        @POST("/api/v1/analytic/send")
        Call<ResponseBody> logSend(@Body SBEvent event);

        @POST("/api/v1/analytic/receive")
        Call<ResponseBody> logReceive(@Body SBEvent event);

        @GET("/api/v1/config")
        Call<SBRemoteConfig> getConfig(@Query("api_key") String apiKey);
    }
}
