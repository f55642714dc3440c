/*
 * Declares the endpoints as Retrofit calls that send and receive Gson JsonObject bodies.
 * postRequest takes its path at call time through @Url, resolved against the base URL, for
 * endpoints not declared here.
 */
package unnamed;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

/**
 * The vendor API (Retrofit). Paths are relative to ApiClient's base URL.
 */
public interface ApiService {

    @POST("app/user/login")
    Call<JsonObject> login(@Body JsonObject body);

    @POST("app/user/forgot-password")
    Call<JsonObject> forgotPassword(@Body JsonObject body);

    @POST
    Call<JsonObject> postRequest(@Url String url, @Body JsonObject body);

    @DELETE("app/user/export/{id}")
    Call<JsonObject> deleteExport(@Path("id") String id);
}
