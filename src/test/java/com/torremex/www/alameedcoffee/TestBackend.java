package com.torremex.www.alameedcoffee;

import com.torremex.www.alameedcoffee.items.CheckValidationCode;
import com.torremex.www.alameedcoffee.restful.APIWorker;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import android.content.Context;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;

import backend.Backend;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * One backend stand-in for the whole test run: RetrofitClient reads its base URL once, so every
 * test talks to the same server.
 */
public final class TestBackend {
    private static Backend backend;

    private TestBackend() {
    }

    /**
     * The stand-in, started on first use. Each test runs in a new Application, as a new run of
     * the app would, so the REST client that the app keeps for its run is dropped here too, and
     * it is pointed at the stand-in again.
     */
    public static synchronized Backend get() throws IOException {
        if (backend == null) {
            backend = Backend.start();
        }
        pointAt(backend.baseUrl());
        return backend;
    }

    /** Points the app's REST client, built anew on its next use, at a base URL. */
    public static void pointAt(String baseUrl) {
        RetrofitClient.BASE_URL = baseUrl;
        try {
            Field instance = RetrofitClient.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A base URL on this machine where nothing listens: every request fails, as with no network. */
    public static String nowhere() throws IOException {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + Backend.ROOT;
        }
    }

    /** A base URL of the stand-in where no endpoint is: every request is answered 404 with no body. */
    public static String nothingThere() {
        return backend.baseUrl() + "gone/";
    }

    public static APIWorker api() {
        return RetrofitClient.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getAPIWorker();
    }

    /** Signs a new number up through the app's own API calls and returns the answer to its code. */
    public static CheckValidationCode signIn(String mobile) throws Exception {
        JSONObject body = new JSONObject().put("MobileNumber", mobile).put("CountryId", "113");
        String temp = api().postVerifyMobileNumber(RequestBody.create(MediaType.parse("application/json"), body.toString()), "2")
                .execute().body().getData();
        return api().getValidationCode(backend.lastCode(mobile), temp, "2").execute().body();
    }

    private static int numbers;

    /**
     * Signs a new user up, each run of the test JVM a new number, keeps the session and sets the
     * app to English, as Splash does on an English device. Returns the mobile number.
     */
    public static String newSession() throws Exception {
        get();
        GlobalConstants.UserLanguage = "en";
        String mobile = "+96279" + (1000000 + numbers++);
        session(mobile);
        return mobile;
    }

    /** A string of the app's resources. */
    public static String text(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    /** Signs a new number up and keeps the session as VerifyActivity does; the app then starts signed in. */
    public static void session(String mobile) throws Exception {
        CheckValidationCode answer = signIn(mobile);
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        GlobalConstants.SessionToken = answer.getSessionToken();
        GlobalConstants.AccessToken = "bearer " + answer.getAccessToken();
        GlobalConstants.UserLanguageValue = "2";
        UtilityHelper.putPref("SessionToken", GlobalConstants.SessionToken, context);
        UtilityHelper.putPref("AccessToken", GlobalConstants.AccessToken, context);
        UtilityHelper.putPref("customerMobile", mobile.substring(1), context);
    }
}
