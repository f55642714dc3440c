/*
 * Caches one Retrofit instance and rebuilds it whenever Constants.serviceUrl no longer matches the
 * cached base URL, so a changed server setting takes effect on the next call. The interceptor
 * reads the stored token each time a request is sent, so logging in or out needs no rebuild.
 * getApiService creates a new ApiService proxy from the current client on every call.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zentelix.deviceowner.utils.Constants;
import com.zentelix.deviceowner.utils.SessionManager;
import com.zentelix.deviceowner.utils.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit holder for the vendor API. The base URL is the setting Constants.serviceUrl; the
 * session's login token goes with every request.
 */
public class ApiClient {
    private static Retrofit retrofit;

    public static Retrofit getClient() {
        String baseUrl = Constants.serviceUrl;
        if (retrofit == null || !retrofit.baseUrl().toString().equals(baseUrl)) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request.Builder request = chain.request().newBuilder();
                Context context = Utils.getAppContext();
                // A null Application context or an empty token sends the request without an
                // Authorization header.
                String token = context == null ? "" : SessionManager.getInstance(context).getString("token");
                if (!TextUtils.isEmpty(token)) {
                    request.header("Authorization", "Bearer " + token);
                }
                return chain.proceed(request.build());
            }).build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    // Callbacks on the main thread, as Retrofit gives them on a device.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static ApiService getApiService() {
        return getClient().create(ApiService.class);
    }
}
