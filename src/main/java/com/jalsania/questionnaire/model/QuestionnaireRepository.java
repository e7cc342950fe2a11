/*
 * A process-wide singleton that POSTs JSON bodies to paths under a server URL set at runtime and
 * decodes each reply with Gson. Each of the four request methods builds its body and hands it to
 * post. post builds the request, enqueues it on one shared OkHttpClient, and reports the result
 * through a ResultCallback typed by the expected payload. setServerUrl must run before any
 * request; the field is volatile, so a value set on one thread is seen on the others.
 */
package com.jalsania.questionnaire.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Questionnaire server requests: each POSTs JSON and parses the reply into QuestionnaireResp.
 * Callbacks run on OkHttp's network threads.
 */
public class QuestionnaireRepository {
    private static final QuestionnaireRepository INSTANCE = new QuestionnaireRepository();

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static final String PATH_SURVEY_LIST = "/survey/list";
    private static final String PATH_SURVEY_LIST_V4 = "/v4/survey/list";
    private static final String PATH_SURVEY_META_V4 = "/v4/survey/meta";
    private static final String PATH_SURVEY_STATUS_V4 = "/v4/survey/status";

    private final OkHttpClient client = new OkHttpClient();
    private final Gson gson = new Gson();
    private volatile String serverUrl;

    private QuestionnaireRepository() {
    }

    public static QuestionnaireRepository getInstance() {
        return INSTANCE;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public Gson getSerializationGson() {
        return gson;
    }

    public void surveyList(SurveyListReq req, ResultCallback<QuestionnaireResp<SurveyListResp>> callback) {
        post(PATH_SURVEY_LIST, gson.toJson(req), SurveyListResp.class, callback);
    }

    /**
     * Sends the game's logic data as text, with the language the server should answer in.
     */
    public void surveyListV4(String logicData, String lang, ResultCallback<QuestionnaireResp<SurveyListResp>> callback) {
        JsonObject body = new JsonObject();
        // Gson writes logicData as one string value, so any JSON inside it travels as text, not as
        // a nested object.
        body.addProperty("logicData", logicData);
        body.addProperty("lang", lang);
        post(PATH_SURVEY_LIST_V4, gson.toJson(body), SurveyListResp.class, callback);
    }

    /**
     * Sends the request's fields with the game's logic data as text.
     */
    public void surveyMetaV4(SurveyMetaV4Req req, String logicJson, ResultCallback<QuestionnaireResp<SurveyMetaV4Resp>> callback) {
        // toJsonTree leaves out null fields, and logicData is then added beside the rest, giving
        // for example {"gameId":"g1","lang":"en","logicData":"..."}.
        JsonObject body = gson.toJsonTree(req).getAsJsonObject();
        body.addProperty("logicData", logicJson);
        post(PATH_SURVEY_META_V4, gson.toJson(body), SurveyMetaV4Resp.class, callback);
    }

    public void surveyStatusV4(SurveyStatusV4Req req, ResultCallback<QuestionnaireResp<SurveyStatusV4Resp>> callback) {
        post(PATH_SURVEY_STATUS_V4, gson.toJson(req), SurveyStatusV4Resp.class, callback);
    }

    /**
     * A failed call, an HTTP error or a body that does not parse goes to onError; a parsed reply
     * goes to onResponse.
     */
    private <T> void post(String path, String json, Class<T> dataClass,
                          final ResultCallback<QuestionnaireResp<T>> callback) {
        // Builds the type QuestionnaireResp<dataClass>, so Gson fills data with the right class
        // instead of a generic map.
        final Type type = TypeToken.getParameterized(QuestionnaireResp.class, dataClass).getType();
        Request request;
        try {
            // A null or malformed serverUrl makes url() throw; null gives "null/survey/list",
            // which is reported to onError with no request.
            request = new Request.Builder()
                    .url(serverUrl + path)
                    .post(RequestBody.create(json, JSON))
                    .build();
        } catch (Exception e) {
            callback.onError(null, e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(call.request(), e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                QuestionnaireResp<T> result;
                // try-with-resources closes the body on every path, errors included.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        // A 500 reply becomes onError with the message "HTTP 500", and its body is
                        // never parsed.
                        throw new IOException("HTTP " + response.code());
                    }
                    result = gson.fromJson(body.string(), type);
                    // Gson returns null for an empty body, which is reported as an error rather
                    // than as a null response.
                    if (result == null) {
                        throw new IOException("empty body");
                    }
                } catch (Exception e) {
                    callback.onError(call.request(), e);
                    return;
                }
                // Called outside the try, so an exception thrown by onResponse is not turned into
                // an onError call.
                callback.onResponse(result);
            }
        });
    }

    public interface ResultCallback<T> {
        /**
         * request is null when the request could not even be built.
         */
        void onError(Request request, Exception e);

        void onResponse(T response);
    }
}
