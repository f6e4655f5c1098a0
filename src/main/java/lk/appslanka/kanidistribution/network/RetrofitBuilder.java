package lk.appslanka.kanidistribution.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orm.SugarRecord;

import java.io.IOException;
import java.util.concurrent.Executor;

import lk.appslanka.kanidistribution.entity.AccessToken;
import lk.appslanka.kanidistribution.entity.Tenant;
import lk.appslanka.kanidistribution.entity.TokenManager;

import okhttp3.Authenticator;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the API services. The base URL is the stored tenant's URL, read at each build, so a newly
 * scanned tenant is used by the next service. JSON maps only the fields marked @Expose, so local
 * fields of the entities are neither sent nor read.
 */
public class RetrofitBuilder {

    // One client for all services, so they share its connection pool.
    private static final OkHttpClient client = new OkHttpClient.Builder().build();

    // Callbacks run on the main thread, as the app's callbacks expect.
    private static final Executor mainThread = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * A Retrofit without the token. Needs a stored tenant.
     */
    public static Retrofit getRetrofit() {
        return build(client);
    }

    public static <T> T createService(Class<T> service) {
        return getRetrofit().create(service);
    }

    /**
     * Every call carries "Authorization: Bearer <access token>", read from the token manager when
     * the call is sent. When the server refuses it with 401, the stored refresh token is exchanged
     * for a new token, which is saved, and the call is sent once more with it.
     */
    public static <T> T createServiceWithAuth(Class<T> service, final TokenManager tokenManager) {
        OkHttpClient authClient = client.newBuilder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(withToken(chain.request(), tokenManager.getToken().getAccessToken()));
                    }
                })
                .authenticator(new Authenticator() {
                    @Override
                    public Request authenticate(Route route, Response response) throws IOException {
                        // A 401 on the retried call means the new token was refused too.
                        if (response.priorResponse() != null) {
                            return null;
                        }
                        // One refresh at a time: calls refused together all wait here, and those
                        // after the first find the new token already saved.
                        synchronized (RetrofitBuilder.class) {
                            AccessToken token = tokenManager.getToken();
                            String sent = response.request().header("Authorization");
                            if (token.getAccessToken() != null && !("Bearer " + token.getAccessToken()).equals(sent)) {
                                return withToken(response.request(), token.getAccessToken());
                            }
                            if (token.getRefreshToken() == null) {
                                return null;
                            }
                            retrofit2.Response<AccessToken> refreshed = createService(ApiService.class)
                                    .refresh(token.getRefreshToken()).execute();
                            if (!refreshed.isSuccessful() || refreshed.body() == null) {
                                return null;
                            }
                            tokenManager.saveToken(refreshed.body());
                            return withToken(response.request(), refreshed.body().getAccessToken());
                        }
                    }
                })
                .build();
        return build(authClient).create(service);
    }

    private static Request withToken(Request request, String accessToken) {
        return request.newBuilder().header("Authorization", "Bearer " + accessToken).build();
    }

    private static Retrofit build(OkHttpClient okHttpClient) {
        Tenant tenant = SugarRecord.first(Tenant.class);
        return new Retrofit.Builder()
                .baseUrl(tenant.getUrl())
                .client(okHttpClient)
                .callbackExecutor(mainThread)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }
}
