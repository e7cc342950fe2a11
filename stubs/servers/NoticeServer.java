// Stand-in for the notice board's web service: notice lists (v4, v5, v6), notice detail and the notice pages, from notice.json.
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists a game's notices that fit the request's channel, zone, language and (v6) content type,
 * grouped by module code. A notice with no channels or zones listed fits every one; an empty
 * language means the game's default. Unknown games and notices get code 404.
 */
public final class NoticeServer implements HttpHandler {
    private static final String PAGE = "/notice/page/";

    private final JsonArray games;

    public NoticeServer() throws IOException {
        String json = new String(LocalServer.data("notice.json"), StandardCharsets.UTF_8);
        games = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("games");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + PAGE;
        switch (path) {
            case "/notice/v4/list":
                LocalServer.replyJson(exchange, 200, list(query, "appCode", "channelId", false, base));
                break;
            case "/notice/v5/list":
                LocalServer.replyJson(exchange, 200, list(query, "gameId", "channelId", false, base));
                break;
            case "/notice/v6/list":
                LocalServer.replyJson(exchange, 200, list(query, "gameId", "platformId", true, base));
                break;
            case "/notice/v6/detail":
                LocalServer.replyJson(exchange, 200, detail(query, base));
                break;
            default:
                if (path.startsWith(PAGE)) {
                    page(exchange, path.substring(PAGE.length()), query.get("langCode"));
                } else {
                    LocalServer.replyJson(exchange, 404, error(false, "no such path " + path).toString());
                }
        }
    }

    private String list(Map<String, String> query, String gameKey, String channelKey, boolean v6, String base) {
        JsonObject game = findGame(gameKey, query.get(gameKey));
        if (game == null) {
            return error(v6, "unknown game " + query.get(gameKey)).toString();
        }
        String lang = language(game, query.get("langCode"));
        String contentType = query.get("contentType");
        JsonObject value = new JsonObject();
        for (JsonElement element : game.getAsJsonArray("notices")) {
            JsonObject notice = element.getAsJsonObject();
            JsonObject text = texts(notice).getAsJsonObject(lang);
            if (text == null
                    || !fits(notice.getAsJsonArray("channels"), query.get(channelKey))
                    || !fits(notice.getAsJsonArray("zones"), query.get("zoneId"))
                    || v6 && !isEmpty(contentType)
                    && !contentType.equals(notice.get("contentType").getAsString())) {
                continue;
            }
            String module = notice.get("moduleCode").getAsString();
            if (!value.has(module)) {
                value.add(module, new JsonArray());
            }
            value.getAsJsonArray(module).add(item(notice, text, lang, v6, base));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        if (v6) {
            reply.addProperty("message", "ok");
            reply.add("data", value);
        } else {
            JsonObject detail = new JsonObject();
            detail.addProperty("gameId", game.get("gameId").getAsString());
            detail.addProperty("langCode", lang);
            JsonObject data = new JsonObject();
            data.addProperty("code", 0);
            data.add("detail", detail);
            data.add("value", value);
            reply.add("popup", JsonNull.INSTANCE);
            reply.add("data", data);
        }
        return reply.toString();
    }

    private String detail(Map<String, String> query, String base) {
        String id = query.get("noticeBoardId");
        for (JsonElement g : games) {
            JsonObject game = g.getAsJsonObject();
            for (JsonElement element : game.getAsJsonArray("notices")) {
                JsonObject notice = element.getAsJsonObject();
                if (!notice.get("id").getAsString().equals(id)) {
                    continue;
                }
                String lang = textLanguage(game, notice, query.get("langCode"));
                JsonObject text = texts(notice).getAsJsonObject(lang);
                JsonObject data = new JsonObject();
                data.addProperty("flag", notice.get("flag").getAsString());
                data.addProperty("flagName", notice.get("flagName").getAsString());
                data.addProperty("moduleCode", notice.get("moduleCode").getAsString());
                data.addProperty("id", notice.get("id").getAsInt());
                data.addProperty("title", text.get("title").getAsString());
                data.addProperty("url", base + id + "?langCode=" + lang);
                data.addProperty("content", text.get("content").getAsString());
                data.addProperty("headPicUrl", notice.get("headPicUrl").getAsString());
                data.addProperty("contentType", notice.get("contentType").getAsString());
                JsonObject reply = new JsonObject();
                reply.addProperty("code", 0);
                reply.addProperty("message", "ok");
                reply.add("data", data);
                return reply.toString();
            }
        }
        return error(true, "unknown notice " + id).toString();
    }

    /** The notice's page: its title and content in the asked language. */
    private void page(HttpExchange exchange, String id, String langCode) throws IOException {
        for (JsonElement g : games) {
            JsonObject game = g.getAsJsonObject();
            for (JsonElement element : game.getAsJsonArray("notices")) {
                JsonObject notice = element.getAsJsonObject();
                if (notice.get("id").getAsString().equals(id)) {
                    JsonObject text = texts(notice).getAsJsonObject(textLanguage(game, notice, langCode));
                    String title = text.get("title").getAsString();
                    String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                            + title + "</h3>" + text.get("content").getAsString() + "</body></html>";
                    LocalServer.reply(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        LocalServer.reply(exchange, 404, "text/plain; charset=utf-8",
                ("no notice " + id).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject item(JsonObject notice, JsonObject text, String lang, boolean v6, String base) {
        JsonObject item = new JsonObject();
        if (v6) {
            item.addProperty("flag", notice.get("flag").getAsString());
            item.addProperty("moduleCode", notice.get("moduleCode").getAsString());
        } else {
            item.addProperty("flag", notice.get("flag").getAsInt());
            item.addProperty("moduleCode", notice.get("moduleCode").getAsInt());
        }
        item.addProperty("flagName", notice.get("flagName").getAsString());
        item.addProperty("level", notice.get("level").getAsInt());
        item.addProperty("id", notice.get("id").getAsInt());
        item.addProperty("title", text.get("title").getAsString());
        item.addProperty("url", base + notice.get("id").getAsString() + "?langCode=" + lang);
        item.addProperty("isAlter", notice.get("isAlter").getAsInt());
        item.addProperty("order", notice.get("order").getAsInt());
        return item;
    }

    private JsonObject findGame(String key, String value) {
        for (JsonElement g : games) {
            JsonObject game = g.getAsJsonObject();
            if (game.get(key).getAsString().equals(value)) {
                return game;
            }
        }
        return null;
    }

    private static JsonObject texts(JsonObject notice) {
        return notice.getAsJsonObject("texts");
    }

    private static String language(JsonObject game, String langCode) {
        return isEmpty(langCode) ? game.get("defaultLang").getAsString() : langCode;
    }

    /** The asked language where the notice has it, else the game's default. */
    private static String textLanguage(JsonObject game, JsonObject notice, String langCode) {
        String lang = language(game, langCode);
        return texts(notice).has(lang) ? lang : game.get("defaultLang").getAsString();
    }

    private static boolean fits(JsonArray allowed, String value) {
        return allowed.isEmpty() || allowed.contains(new JsonPrimitive(value == null ? "" : value));
    }

    private static JsonObject error(boolean v6, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 404);
        if (v6) {
            reply.addProperty("message", message);
        } else {
            reply.add("popup", JsonNull.INSTANCE);
        }
        reply.add("data", JsonNull.INSTANCE);
        return reply;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
