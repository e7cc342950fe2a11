// Stand-in for the questionnaire server: survey lists, survey metas with JsonLogic rules, answered status, from questionnaire.json.
package servers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import io.github.jamsesso.jsonlogic.JsonLogic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Every path takes a JSON body and answers {"code", "msg", "data"}; code 1 is an unknown game. Paths:
 * POST /survey/list        {gameId, roleId, zoneId, lang} -> {surveyInfo, delaySecond}: the role's unanswered surveys
 * POST /v4/survey/list     {logicData (text), lang}        -> {surveyInfo, delaySecond}: unanswered, rule true for logicData
 * POST /v4/survey/meta     {gameId, roleId, zoneId, lang, logicData} -> {surveyMetas: [{surveyId, jsonLogic (text)}], delaySecond}
 * POST /v4/survey/status   {surveyIds, gameId, roleId, ...} -> {statusMap: {id: answered}} for the asked ids of the game
 * surveyInfo is a JSON array as text: [{surveyId, title, url}], the title in lang (else zh-CN).
 */
public class QuestionnaireServer implements HttpHandler {
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonLogic jsonLogic = new JsonLogic();
    private final JsonObject games;
    /** gameId -> roleId -> answered survey ids, from the data. */
    private final Map<String, Map<String, Set<String>>> answered = new HashMap<>();

    public QuestionnaireServer() throws IOException {
        JsonObject root = JsonParser.parseString(
                new String(LocalServer.data("questionnaire.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        games = root.getAsJsonObject("games");
        for (Map.Entry<String, JsonElement> game : games.entrySet()) {
            Map<String, Set<String>> roles = new HashMap<>();
            JsonObject roleIds = game.getValue().getAsJsonObject().getAsJsonObject("answered");
            for (Map.Entry<String, JsonElement> role : roleIds.entrySet()) {
                Set<String> ids = new HashSet<>();
                for (JsonElement id : role.getValue().getAsJsonArray()) {
                    ids.add(id.getAsString());
                }
                roles.put(role.getKey(), ids);
            }
            answered.put(game.getKey(), roles);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject req;
        try {
            req = JsonParser.parseString(LocalServer.body(exchange)).getAsJsonObject();
        } catch (RuntimeException e) {
            LocalServer.replyJson(exchange, 400, reply(400, "bad request body", null));
            return;
        }
        switch (path) {
            case "/survey/list":
                LocalServer.replyJson(exchange, 200, surveyList(req, null));
                break;
            case "/v4/survey/list":
                LocalServer.replyJson(exchange, 200, surveyListV4(req));
                break;
            case "/v4/survey/meta":
                LocalServer.replyJson(exchange, 200, surveyMeta(req));
                break;
            case "/v4/survey/status":
                LocalServer.replyJson(exchange, 200, surveyStatus(req));
                break;
            default:
                LocalServer.replyJson(exchange, 404, reply(404, "no such path " + path, null));
        }
    }

    private String surveyListV4(JsonObject req) {
        Object logicData;
        JsonObject logic;
        try {
            String text = str(req, "logicData");
            logic = JsonParser.parseString(text).getAsJsonObject();
            logicData = gson.fromJson(text, Object.class);
        } catch (RuntimeException e) {
            return reply(1, "bad logicData", null);
        }
        logic.add("lang", req.get("lang"));
        return surveyList(logic, logicData);
    }

    /** Surveys of the game that the role has not answered; with logic data, only those whose rule is true for it. */
    private String surveyList(JsonObject req, Object logicData) {
        JsonObject game = game(req);
        if (game == null) {
            return reply(1, "unknown game", null);
        }
        String lang = str(req, "lang");
        Set<String> done = answeredBy(str(req, "gameId"), str(req, "roleId"));
        JsonArray info = new JsonArray();
        for (JsonElement e : game.getAsJsonArray("surveys")) {
            JsonObject survey = e.getAsJsonObject();
            String id = survey.get("surveyId").getAsString();
            if (done.contains(id) || (logicData != null && !matches(survey, logicData))) {
                continue;
            }
            JsonObject titles = survey.getAsJsonObject("title");
            JsonElement title = lang != null && titles.has(lang) ? titles.get(lang) : titles.get("zh-CN");
            JsonObject item = new JsonObject();
            item.addProperty("surveyId", id);
            item.add("title", title);
            item.add("url", survey.get("url"));
            info.add(item);
        }
        JsonObject data = new JsonObject();
        data.addProperty("surveyInfo", gson.toJson(info));
        data.add("delaySecond", game.get("delaySecond"));
        return reply(0, "ok", data);
    }

    private String surveyMeta(JsonObject req) {
        JsonObject game = game(req);
        if (game == null) {
            return reply(1, "unknown game", null);
        }
        JsonArray metas = new JsonArray();
        for (JsonElement e : game.getAsJsonArray("surveys")) {
            JsonObject survey = e.getAsJsonObject();
            JsonObject meta = new JsonObject();
            meta.add("surveyId", survey.get("surveyId"));
            meta.addProperty("jsonLogic", gson.toJson(survey.get("jsonLogic")));
            metas.add(meta);
        }
        JsonObject data = new JsonObject();
        data.add("surveyMetas", metas);
        data.add("delaySecond", game.get("delaySecond"));
        return reply(0, "ok", data);
    }

    private String surveyStatus(JsonObject req) {
        JsonObject game = game(req);
        if (game == null) {
            return reply(1, "unknown game", null);
        }
        Set<String> done = answeredBy(str(req, "gameId"), str(req, "roleId"));
        JsonObject statusMap = new JsonObject();
        JsonArray asked = req.has("surveyIds") ? req.getAsJsonArray("surveyIds") : new JsonArray();
        for (JsonElement e : asked) {
            String id = e.getAsString();
            if (survey(game, id) != null) {
                statusMap.addProperty(id, done.contains(id));
            }
        }
        JsonObject data = new JsonObject();
        data.add("statusMap", statusMap);
        return reply(0, "ok", data);
    }

    private boolean matches(JsonObject survey, Object logicData) {
        try {
            return Boolean.TRUE.equals(jsonLogic.apply(gson.toJson(survey.get("jsonLogic")), logicData));
        } catch (Exception e) {
            return false;
        }
    }

    private JsonObject game(JsonObject req) {
        String gameId = str(req, "gameId");
        return gameId != null && games.has(gameId) ? games.getAsJsonObject(gameId) : null;
    }

    private static JsonObject survey(JsonObject game, String id) {
        for (JsonElement e : game.getAsJsonArray("surveys")) {
            if (e.getAsJsonObject().get("surveyId").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private Set<String> answeredBy(String gameId, String roleId) {
        Set<String> ids = answered.getOrDefault(gameId, new HashMap<>()).get(roleId);
        return ids != null ? ids : new HashSet<>();
    }

    private static String str(JsonObject obj, String key) {
        JsonElement e = obj.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private String reply(int code, String msg, JsonElement data) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        out.addProperty("msg", msg);
        out.add("data", data);
        return gson.toJson(out);
    }
}
