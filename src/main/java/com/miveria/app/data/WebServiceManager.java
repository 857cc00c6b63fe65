/*
 * Wraps the VK HTTP calls in static helpers that build a new Retrofit client for each call. The
 * audio calls read the token and owner id from VKPreferenceManager at call time, send PAGE_SIZE
 * with the caller's offset, and pass the body through VKConverter. Sign-in goes to the oauth host
 * with the plain Gson converter, because its answer is not wrapped. Results arrive through the
 * Retrofit callback, not as return values.
 */
package com.miveria.app.data;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.miveria.app.data.model.Audio;
import com.miveria.app.data.model.AuthResponse;
import com.miveria.app.utils.Constants;
import com.miveria.app.utils.VKPreferenceManager;

import java.lang.reflect.Type;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

/**
 * The VK calls. Each end point can be moved by a JVM system property: vk.api for the API,
 * vk.oauth for the sign-in host.
 */
public class WebServiceManager {
    public static final String OAUTH_END_POINT = "https://oauth.vk.com";
    /**
     * The number of tracks asked for per request, so one page holds at most 20.
     */
    public static final int PAGE_SIZE = 20;

    interface VKService {
        @GET("/method/audio.search")
        void searchMusic(@Query("q") String query, @Query("offset") int offset,
                         @Query("count") int count, @Query("access_token") String token,
                         Callback<ArrayList<Audio>> callback);

        @GET("/method/audio.get")
        void getUsersMusic(@Query("owner_id") String ownerId, @Query("offset") int offset,
                           @Query("count") int count, @Query("access_token") String token,
                           Callback<ArrayList<Audio>> callback);

        @GET("/token?grant_type=password")
        void login(@Query("username") String login, @Query("password") String password,
                   Callback<AuthResponse> callback);
    }

    /**
     * Unwraps {"response": {"count", "items"}} into the items; an {"error": ...} body goes to the
     * callback's failure.
     */
    static class VKConverter extends GsonConverter {
        private final Gson mGson;

        VKConverter(Gson gson) {
            super(gson);
            mGson = gson;
        }

        @Override
        public Object fromBody(TypedInput body, Type type) throws ConversionException {
            // The body is parsed first as a bare JsonObject so the error key can be tested before
            // the items are mapped to the requested type.
            JsonObject json = (JsonObject) super.fromBody(body, JsonObject.class);
            // Throwing here makes Retrofit call failure with a RetrofitError instead of calling
            // success.
            if (json.has("error")) throw new ConversionException(json.get("error").toString());
            return mGson.fromJson(json.getAsJsonObject("response").get("items"), type);
        }
    }

    private static VKService service(String property, String endPoint, Converter converter) {
        // The system property is read on every call, so setting it at run time redirects the next
        // request without a restart.
        return new RestAdapter.Builder()
                .setEndpoint(System.getProperty(property, endPoint))
                .setConverter(converter)
                .build()
                .create(VKService.class);
    }

    private static VKService api() {
        return service("vk.api", Constants.API_END_POINT, new VKConverter(new Gson()));
    }

    public static void searchMusic(String query, int offset, Callback<ArrayList<Audio>> callback) {
        api().searchMusic(query, offset, PAGE_SIZE, VKPreferenceManager.getCurrentToken(), callback);
    }

    public static void getUsersMusic(int offset, Callback<ArrayList<Audio>> callback) {
        api().getUsersMusic(VKPreferenceManager.getOwnerId(), offset, PAGE_SIZE,
                VKPreferenceManager.getCurrentToken(), callback);
    }

    public static void login(String login, String password, Callback<AuthResponse> callback) {
        // VKConverter is not used here because the token answer has access_token and user_id at
        // the top level, with no response wrapper.
        service("vk.oauth", OAUTH_END_POINT, new GsonConverter(new Gson()))
                .login(login, password, callback);
    }
}
