package ar.com.mitedor.frontend_android.services.retrofit;

import android.content.Context;

import ar.com.mitedor.frontend_android.utils.UserManagerSingleton;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Two lazily created clients. One sends the selected user's SapId and Token, and the other sends
 * -1 for both.
 */
public class RetrofitClient {

    //Using singleton pattern to initialize retrofit just once
    private static RetrofitClient instance;

    /**
     * Client that sends no user token
     */
    private static RetrofitClient noTokenInstance;

    /**
     * contains all headers and token
     */
    private Retrofit retrofit;


    /**
     * contains only headers
     */
    private Retrofit noTokenRetrofit;

    private static String CONTENT_TYPE = "application/json; charset=UTF-8";
    //TODO ver de buscar mediante codigo de android la version y hacerlo dinamico
    private static String DEVICE_TYPE = "AND";


    /**
     * Built on the first call and reused. Headers are read for each request, so selecting another
     * user takes effect without rebuilding.
     */
    public static RetrofitClient getRetrofitInstance(Context context) {
        if (instance == null) {
            instance = new RetrofitClient();
            instance.start(true);
        }
        return instance;
    }

    /**
     * Same timeouts, logging and base URL as the token client, but SapId and Token are sent as -1.
     */
    public static RetrofitClient getRetrofitNoTokenInstance(Context context) {
        if (noTokenInstance == null) {
            noTokenInstance = new RetrofitClient();
            noTokenInstance.start(false);
        }
        return noTokenInstance;
    }

    /**
     * This method builds the client and sets the headers of every request
     */
    public void start(Boolean withToken) {
        final OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS);

        // This lambda runs for every request, so SapId and Token are read at send time, not when
        // the client is built.
        httpClient.addInterceptor(chain -> {
            Request original = chain.request();

            // Request customization: add request headers
            Request.Builder requestBuilder = original.newBuilder()
                    .header("DeviceType", DEVICE_TYPE)
                    .header("AppID", "YOUR_APP_ID") //ya que es un id de aplicacion lo uso para todo
                    .header("Version", "2.3.1")
                    .header("SapId", withToken ? UserManagerSingleton.getInstance().getSelectedUser().getSapId() : "-1")
                    .header("Token", withToken ? UserManagerSingleton.getInstance().getToken() : "-1")
                    .method(original.method(), original.body());

            Request request = requestBuilder.build();
            return chain.proceed(request);
        });

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY logs full request and response bodies. The logger is added after the header
        // interceptor, so the logged requests include the added headers.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // the user token must not end up in the logs
        logging.redactHeader("Token");
        httpClient.addInterceptor(logging);

        // Create a lenient Gson instance
        Gson gson = new GsonBuilder().setLenient().create();

        retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example:8100/api/")
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient.build())
                .build();
    }

    /**
     * build service to execute
     */
    public <T> T buildService(Class<T> service) {
        // Both factory methods call start before returning the instance, so retrofit is already
        // built here.
        return retrofit.create(service);
    }
}
