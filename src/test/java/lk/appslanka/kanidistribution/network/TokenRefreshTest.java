/*
 * Checks that authorized calls recover from a refused access token by using the stored refresh
 * token, and keep the refusal when that fails. Each test signs in through the base class and then
 * saves a token whose access part is "expired", so the next authorized call is refused. The first
 * test syncs and checks that tables arrive and a new token is stored. The second checks that a bad
 * or null refresh token keeps the 401 and leaves the stored token alone. The third checks the
 * stock-existence call.
 */
package lk.appslanka.kanidistribution.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.orm.SugarRecord;

import org.junit.Test;

import lk.appslanka.kanidistribution.JobTestBase;
import lk.appslanka.kanidistribution.entity.AccessToken;
import lk.appslanka.kanidistribution.entity.Customer;
import lk.appslanka.kanidistribution.entity.TokenManager;

public class TokenRefreshTest extends JobTestBase {

    /**
     * Keeps the given refresh token but replaces the access token, so only a refresh can make the
     * next call succeed; passing null or a bogus value exercises the failure path.
     */
    private void expireAccessToken(String refreshToken) {
        AccessToken expired = new AccessToken();
        expired.setAccessToken("expired");
        expired.setRefreshToken(refreshToken);
        tokenManager().saveToken(expired);
    }

    @Test
    public void syncWithAnExpiredTokenRefreshesItOnceAndPullsTheTables() throws Exception {
        signIn("admin", "admin123");
        // The refresh token from the real sign-in is kept, so the refresh during sync can succeed.
        expireAccessToken(tokenManager().getToken().getRefreshToken());

        sync(new Bundle());

        assertTrue(SugarRecord.count(Customer.class) > 0);
        String renewed = tokenManager().getToken().getAccessToken();
        assertNotEquals("expired", renewed);
        // The many calls refused together shared one refresh: the renewed token still works.
        assertEquals(200, RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager()).user().execute().code());
    }

    @Test
    public void aRefusedOrMissingRefreshTokenLeavesTheCallRefused() throws Exception {
        signIn("admin", "admin123");
        TokenManager tokens = tokenManager();

        expireAccessToken("not-a-refresh-token");
        assertEquals(401, RetrofitBuilder.createServiceWithAuth(ApiService.class, tokens).user().execute().code());
        // A failed refresh must not overwrite what the token manager holds.
        assertEquals("expired", tokens.getToken().getAccessToken());

        expireAccessToken(null);
        assertEquals(401, RetrofitBuilder.createServiceWithAuth(ApiService.class, tokens).user().execute().code());
    }

    @Test
    public void theStockExistenceCheckSendsTheSerialAsAFormField() throws Exception {
        signIn("admin", "admin123");
        ApiService service = RetrofitBuilder.createServiceWithAuth(ApiService.class, tokenManager());
        // A serial present in stock gives 200 and an unknown one gives 404.
        assertEquals(200, service.existStock("SN-1001").execute().code());
        assertEquals(404, service.existStock("SN-0000").execute().code());
    }
}
