package com.torremex.www.alameedcoffee;

import com.torremex.www.alameedcoffee.items.CheckValidationCode;
import com.torremex.www.alameedcoffee.restful.APIWorker;
import com.torremex.www.alameedcoffee.restful.RetrofitClient;

import org.json.JSONObject;

import java.io.IOException;

import backend.Backend;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * One backend stand-in for the whole test run: RetrofitClient keeps the base URL of its first
 * use, so every test talks to the same server.
 */
public final class TestBackend {
    private static Backend backend;

    private TestBackend() {
    }

    public static synchronized Backend get() throws IOException {
        if (backend == null) {
            backend = Backend.start();
            RetrofitClient.BASE_URL = backend.baseUrl();
        }
        return backend;
    }

    public static APIWorker api() throws IOException {
        get();
        return RetrofitClient.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getAPIWorker();
    }

    /** Signs a new number up through the app's own API calls and returns the answer to its code. */
    public static CheckValidationCode signIn(String mobile) throws Exception {
        JSONObject body = new JSONObject().put("MobileNumber", mobile).put("CountryId", "113");
        String temp = api().postVerifyMobileNumber(RequestBody.create(MediaType.parse("application/json"), body.toString()), "2")
                .execute().body().getData();
        return api().getValidationCode(get().lastCode(mobile), temp, "2").execute().body();
    }
}
