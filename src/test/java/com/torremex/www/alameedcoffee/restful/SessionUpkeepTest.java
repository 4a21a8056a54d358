/*
 * Drives the app's Retrofit API against the test backend to check what happens when an access
 * token dies. The first test signs in and puts the session and access tokens into GlobalConstants.
 * It then makes the backend drop every access token and expects the call still to succeed, with a
 * new token saved in GlobalConstants and in the AccessToken preference. The second test uses a
 * session the backend does not know and expects the 401 to reach the caller, with the token left
 * as it was.
 */
package com.torremex.www.alameedcoffee.restful;

import android.content.Context;

import com.torremex.www.alameedcoffee.TestBackend;
import com.torremex.www.alameedcoffee.items.CheckValidationCode;
import com.torremex.www.alameedcoffee.items.DataResponse;
import com.torremex.www.alameedcoffee.utils.GlobalConstants;
import com.torremex.www.alameedcoffee.utils.UtilityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** RetrofitClient trades the session token for a new access token on a 401 and retries. */
@RunWith(RobolectricTestRunner.class)
public class SessionUpkeepTest {

    @Test
    public void aDeadAccessTokenIsRenewedWithTheSessionTokenAndTheCallRetriedOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestBackend.get();
        CheckValidationCode session = TestBackend.signIn("+962790000101");
        GlobalConstants.SessionToken = session.getSessionToken();
        // Tokens are sent with a lowercase "bearer " prefix, and the renewed token must keep it,
        // as asserted below.
        GlobalConstants.AccessToken = "bearer " + session.getAccessToken();
        TestBackend.get().expireAccessTokens();
        String dead = GlobalConstants.AccessToken;

        // This can answer 200 only if the client, on the 401, got a new access token with the
        // session token and sent the call again.
        Response<DataResponse> answer = TestBackend.api().getUserCode(dead, "2").execute();

        assertEquals(200, answer.code());
        assertTrue(answer.body().getIsSucceeded());
        assertNotEquals(dead, GlobalConstants.AccessToken);
        assertTrue(GlobalConstants.AccessToken.startsWith("bearer "));
        assertEquals(GlobalConstants.AccessToken, UtilityHelper.getPref("AccessToken", context));
        // The kept token is accepted as it is.
        assertEquals(200, TestBackend.api().getUserCode(GlobalConstants.AccessToken, "2").execute().code());
    }

    @Test
    public void aRefusedSessionLeavesTheCallUnauthorisedAndTheTokenUnchanged() throws Exception {
        TestBackend.get();
        GlobalConstants.SessionToken = "unknown-session";
        GlobalConstants.AccessToken = "bearer unknown-access";

        Response<DataResponse> answer = TestBackend.api().getUserCode(GlobalConstants.AccessToken, "2").execute();

        assertEquals(401, answer.code());
        // Retrofit gives a null body for any answer outside 2xx.
        assertNull(answer.body());
        assertEquals("bearer unknown-access", GlobalConstants.AccessToken);
        // At least one request must have reached the backend's log.
        assertFalse(TestBackend.get().log.isEmpty());
    }
}
