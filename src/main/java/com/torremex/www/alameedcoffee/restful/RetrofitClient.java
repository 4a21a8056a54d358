/*
 * Holds one shared APIWorker built on an OkHttp client whose interceptor handles expired access
 * tokens. On a 401 it fetches a new token through getRefrishToken using
 * GlobalConstants.SessionToken, then stores "bearer " plus the new token in GlobalConstants and in
 * prefs. It then replays the request with the new Authorization header. A 401 from the refresh, or
 * a failed refresh, logs the user out, but only when the saved context is an Activity.
 */
package com.torremex.www.alameedcoffee.restful;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.torremex.www.alameedcoffee.items.DataResponse;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {
    /**
     * Read once in buildRetrofit and getRefrishToken. Changing it later does not affect the
     * APIWorker that has already been built, but it does change where later refresh calls go.
     */
    public static String BASE_URL = "https://api.example/WebAPI/API/";


    private static RetrofitClient instance = null;
    private APIWorker apiWorker;

    /**
     * Only the first caller's context is kept, and the interceptor uses it for prefs and logout.
     * Contexts passed on later calls are ignored.
     */
    public static RetrofitClient getInstance(Context context) {
        if (instance == null) {
            return instance = new RetrofitClient(context);
        }

        return instance;
    }


    private RetrofitClient(final Context context) {

        buildRetrofit(context);

    }

    private void buildRetrofit(final Context context) {

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                final Request request = chain.request();

                Response response = chain.proceed(request);

                // On an expired token, fetch a new one with the session token and retry once
                if (response.code() == 401) {

                    // Runs synchronously with execute on the interceptor's own thread, so the
                    // original call waits for the refresh to finish.
                    retrofit2.Response<DataResponse> newRequestTry = getRefrishToken();

                    // If the refresh returns a 2xx whose body says it failed or has null data,
                    // neither branch acts, and the original 401 goes back to the caller with no
                    // logout.
                    if (newRequestTry.code() == 401) {
                        if (context instanceof Activity) {
                            UtilityHelper.Logout((Activity) context);
                        }

                    } else {
                        if (newRequestTry.isSuccessful()) {
                            if (newRequestTry.body() != null) {
                                if (newRequestTry.body().getIsSucceeded()) {
                                    if (newRequestTry.body().getData() != null) {
                                        GlobalConstants.AccessToken = "bearer " + newRequestTry.body().getData();
                                        Log.e("NewAccessToken", "Access token refreshed");
                                        UtilityHelper.putPref("AccessToken", GlobalConstants.AccessToken, context);

                                        // Only one retry: chain.proceed does not re-enter this
                                        // interceptor, so a second 401 goes back to the caller.
                                        // The first 401 is closed before it is replaced.
                                        response.close();
                                        response = chain.proceed(request.newBuilder()
                                                .header("Authorization", GlobalConstants.AccessToken)
                                                .build());

                                    }
                                }
                            }

                        } else {
                            if (context instanceof Activity) {
                                UtilityHelper.Logout((Activity) context);
                            }
                        }
                    }

                }
                return response;
            }
        });

        // The 15-second limits apply to both the original request and its retry. The refresh
        // client does not use this OkHttpClient.
        OkHttpClient okhttp = httpClient
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okhttp)
                .build();

        apiWorker = retrofit.create(APIWorker.class);
    }

    /**
     * Builds a new Retrofit without this class's OkHttpClient, so a 401 here is returned instead
     * of entering the interceptor again. An IOException from execute passes up through intercept
     * to the caller's Call.
     */
    private retrofit2.Response<DataResponse> getRefrishToken() throws IOException {

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create());
        Retrofit newAccessTokenRetrofit = builder.build();
        APIWorker newAccessTokenWorker = newAccessTokenRetrofit.create(APIWorker.class);
        Call<DataResponse> refreshAccessToken = newAccessTokenWorker.getNewAccessToken(GlobalConstants.SessionToken);

        return refreshAccessToken.execute();
    }

    public APIWorker getAPIWorker() {
        return this.apiWorker;
    }
}
