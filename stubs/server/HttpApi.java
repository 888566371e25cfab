/*
 * STAND-IN for the operator's PTT server (its HTTP services). Part of the stand-in server in
 * stubs/server (see PttServer). Plain HTTP on loopback with the JDK's com.sun.net.httpserver:
 *   /provision  activation: code -> provisionInfo (configUrl, deviceToken), or the refusal
 *   /config     the account's configuration for a device token (RealConfigurationParser's form,
 *               built with that class), or its OAuth configuration until the user has signed in
 *   /lists      the list web service (contacts, groups, group members)
 *   /ws         messages, list management, the location manager, and the support-log upload
 *   /oauth/authorize, /oauth/token   a plain sign-in page and token endpoint
 * The list and web services take the client's v3 envelope (TransactionProcessor.SignedTransaction):
 * a plain banner, then "HMAC=..\r\n{json}" encrypted under the keys agreed at registration; the
 * answer goes back the same way. Request and answer bodies are the project's own classes
 * (WebserviceRequest's requests, the lists, MessageManagerResponse, ListManagementResponse,
 * LocationManagerResponse) written and read with Gson.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.LocationManagerResponse;
import com.milalia.eptt.core.common.MessageContent;
import com.milalia.eptt.core.common.MessageManagerResponse;
import com.milalia.eptt.core.common.MessageParticipant;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.jcommon.RealConfigurationParser;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.lists.ListParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class HttpApi {

    // Failure codes the client maps (CallManager.ConfigUpdateListener.onServerError)
    static final int DEVICE_NOT_FOUND = 1, PUBLIC_KEY_REQUIRED = 3, PUBLIC_KEY_MISMATCH = 4,
            ACCESS_TOKEN_INVALID = 6, CODE_EXPIRED = 9;

    private final PttServer server;
    private final HttpServer http;
    private final Gson gson = new Gson();
    private final RealConfigurationParser configWriter = new RealConfigurationParser(new RealJsonParser.ErrorListener());
    private final ListParser listWriter = new ListParser(new RealJsonParser.ErrorListener());
    private final Map<String, Integer> oauthCodes = new HashMap<>();
    private final Map<String, Integer> accessTokens = new HashMap<>();
    private int nextMid = 1;
    private int uploads;

    HttpApi(PttServer server, int port) throws IOException {
        this.server = server;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        http.createContext("/provision", ex -> serve(ex, this::provision));
        http.createContext("/config", ex -> serve(ex, this::config));
        http.createContext("/lists", ex -> serve(ex, this::lists));
        http.createContext("/ws", ex -> serve(ex, this::webService));
        http.createContext("/oauth/authorize", ex -> serve(ex, this::authorize));
        http.createContext("/oauth/token", ex -> serve(ex, this::token));
        http.start();
    }

    int port() {
        return http.getAddress().getPort();
    }

    String base() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + port();
    }

    void close() {
        http.stop(0);
    }

    interface Handler {
        void handle(HttpExchange ex, byte[] body) throws Exception;
    }

    private void serve(HttpExchange ex, Handler h) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            synchronized (server) {
                h.handle(ex, body);
            }
        } catch (Exception e) {
            server.log("http: " + ex.getRequestURI() + " failed: " + e);
            reply(ex, 500, "text/plain", "server error".getBytes(StandardCharsets.US_ASCII));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        reply(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static String failure(int code, String details) {
        JsonObject f = new JsonObject();
        f.addProperty("code", code);
        f.addProperty("details", details);
        JsonObject o = new JsonObject();
        o.add("failure", f);
        return o.toString();
    }

    /** The form fields of a POST body and the query. */
    private static Map<String, String> form(HttpExchange ex, byte[] body) {
        Map<String, String> out = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        for (String part : ((q == null ? "" : q) + "&" + new String(body, StandardCharsets.ISO_8859_1)).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    // ---- provisioning and configuration -------------------------------------------------------

    private void provision(HttpExchange ex, byte[] body) throws Exception {
        if (isZip(ex)) {
            // A client without a configuration sends its support log to the provisioning address.
            supportLog(ex, body);
            return;
        }
        Map<String, String> f = form(ex, body);
        String code = f.getOrDefault("activationCode", "");
        String domain = f.get("brandedDomain");
        Directory dir = server.directory;
        Directory.User user = dir.userByCode(code);
        if (user == null || (domain != null && !domain.equalsIgnoreCase(dir.data.brandedDomain))) {
            server.log("http: activation with unknown code " + code + " refused");
            json(ex, failure(CODE_EXPIRED, "unknown activation code"));
            return;
        }
        if (dir.codeUsed(code)) {
            server.log("http: activation code " + code + " used again, refused");
            json(ex, failure(CODE_EXPIRED, "activation code already used"));
            return;
        }
        Directory.Device d = dir.activate(user, code, ex.getRequestHeaders().getFirst("PublicKey"));
        server.log("http: " + user.username + " activated, device " + d.deviceToken);
        JsonObject info = new JsonObject();
        info.addProperty("configUrl", base() + "/config");
        info.addProperty("deviceToken", d.deviceToken);
        JsonObject o = new JsonObject();
        o.add("provisionInfo", info);
        json(ex, o.toString());
    }

    private void config(HttpExchange ex, byte[] body) throws Exception {
        Map<String, String> f = form(ex, body);
        Directory.Device d = server.directory.devices.get(f.getOrDefault("DeviceToken", ""));
        if (d == null) {
            json(ex, failure(DEVICE_NOT_FOUND, "no such device"));
            return;
        }
        String key = f.getOrDefault("PublicKey", ex.getRequestHeaders().getFirst("PublicKey"));
        if (key == null && d.publicKey == null) {
            json(ex, failure(PUBLIC_KEY_REQUIRED, "public key required"));
            return;
        }
        if (key != null) {
            if (d.publicKey != null && !d.publicKey.equalsIgnoreCase(key)) {
                json(ex, failure(PUBLIC_KEY_MISMATCH, "public key does not match the device"));
                return;
            }
            if (d.publicKey == null) {
                d.publicKey = key;
                server.directory.saveDevices();
            }
        }
        Directory.User user = server.directory.user(d.userId);
        if (user.oauth) {
            String token = f.get("access_token");
            if (token == null) {
                JsonObject oauth = new JsonObject();
                oauth.addProperty("oauthUrl", base() + "/oauth/authorize");
                oauth.addProperty("accessUrl", base() + "/oauth/token");
                oauth.addProperty("configUrl", base() + "/config");
                JsonObject o = new JsonObject();
                o.addProperty("ENCODING", "iso-latin-1");
                o.addProperty("PROTOCOL_VERSION", 13);
                o.add("oauthConfig", oauth);
                json(ex, o.toString());
                return;
            }
            Integer who = accessTokens.get(token);
            if (who == null || who != user.userId) {
                json(ex, failure(ACCESS_TOKEN_INVALID, "access token not valid"));
                return;
            }
        }
        json(ex, configWriter.asJsonString(configuration(user)));
    }

    /** The account's configuration as the operator sets it. */
    Configuration configuration(Directory.User u) {
        Configuration c = new Configuration();
        c.encoding = "iso-latin-1";
        c.protocolVersion = 13;
        c.configUpdaterVersion = 1;
        c.username = u.username;
        c.userId = u.userId;
        c.firstname = u.firstName;
        c.lastname = u.lastName;
        c.department = u.department;
        c.departmentId = u.departmentId;
        c.customer = u.customer;
        c.userToken = u.userToken;
        c.globalToken = server.directory.data.globalToken;
        c.serverName = server.host();
        c.serverPort = server.signalling.port();
        c.serverUrl = base() + server.directory.data.serverUrl;
        c.listUrl = base() + server.directory.data.listUrl;
        c.configUrl = base() + "/config";
        c.certificate = server.crypto.certificatePem;
        // The operator's emergency settings: the defaults, with the account's emergency group if it has one.
        c.emergencyCall = new Configuration.EmergencyCall();
        if (u.emergencyGroup > 0) {
            c.emergencyCall.groupId = new Configuration.IntParameter(1, true, u.emergencyGroup);
        }
        for (int i = 0; i < FeatureKey.NUM_FEATURE_KEYS; i++) {
            c.featureKeys[i] = Boolean.TRUE.equals(u.featureKeys.get(FeatureKey.getName(i)));
        }
        for (int i = 0; i < FeatureKeyInt.NUM_FEATURE_KEYS; i++) {
            Integer v = u.featureKeyInts.get(FeatureKeyInt.getName(i));
            if (v != null) {
                c.featureKeyInts[i] = v;
            }
        }
        c.messageTemplates = u.messageTemplates;
        return c;
    }

    // ---- OAuth -------------------------------------------------------------------------------

    private void authorize(HttpExchange ex, byte[] body) throws Exception {
        Map<String, String> f = form(ex, body);
        String redirect = f.getOrDefault("redirect_uri", "https://localhost");
        String type = f.getOrDefault("response_type", "code");
        String error = "";
        if ("POST".equals(ex.getRequestMethod())) {
            Directory.User u = server.directory.userByName(f.getOrDefault("username", ""));
            if (u != null && u.oauth && u.password != null && u.password.equals(f.get("password"))) {
                String grant = ServerCrypto.hex(ServerCrypto.random(16));
                String location;
                if ("token".equals(type)) {
                    accessTokens.put(grant, u.userId);
                    location = redirect + "?access_token=" + grant;
                } else {
                    oauthCodes.put(grant, u.userId);
                    location = redirect + "?code=" + grant;
                }
                ex.getResponseHeaders().set("Location", location);
                reply(ex, 302, "text/plain", new byte[0]);
                return;
            }
            error = "<p>Wrong user name or password.</p>";
        }
        String page = "<html><body><h1>Sign in</h1>" + error + "<form method=\"post\" action=\"/oauth/authorize\">"
                + hidden("response_type", type) + hidden("redirect_uri", redirect) + hidden("client_id", f.getOrDefault("client_id", ""))
                + "<p>User name <input name=\"username\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
                + "<p><input type=\"submit\" value=\"Sign in\"></p></form></body></html>";
        reply(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value.replace("\"", "&quot;") + "\">";
    }

    private void token(HttpExchange ex, byte[] body) throws Exception {
        Map<String, String> f = form(ex, body);
        Integer who = oauthCodes.remove(f.getOrDefault("code", ""));
        if (who == null) {
            reply(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        String token = ServerCrypto.hex(ServerCrypto.random(24));
        accessTokens.put(token, who);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", 3600);
        json(ex, o.toString());
    }

    // ---- the v3 envelope ---------------------------------------------------------------------

    /** A decrypted, verified request: who sent it and its JSON. */
    private static final class Request {
        Directory.User user;
        ServerCrypto.SessionKeys keys;
        int sequence;
        JsonObject json;
        JsonObject data;
        String request;
    }

    private Request open(byte[] body) {
        int pos = 0;
        Map<String, String> banner = new HashMap<>();
        int lines = -1;
        while (lines != 0) {
            int end = indexOf(body, pos);
            if (end < 0) {
                return null;
            }
            String line = new String(body, pos, end - pos, StandardCharsets.ISO_8859_1);
            pos = end + 2;
            int eq = line.indexOf('=');
            if (eq < 0) {
                return null;
            }
            banner.put(line.substring(0, eq), line.substring(eq + 1));
            lines = lines < 0 ? Integer.parseInt(banner.getOrDefault("COUNT", "0")) : lines - 1;
        }
        Directory.Device d = server.directory.devices.get(banner.getOrDefault("DEVICETOKEN", ""));
        if (d == null) {
            return null;
        }
        Request r = new Request();
        r.user = server.directory.user(d.userId);
        r.keys = server.sessionKeys.get(d.userId);
        String seq = banner.getOrDefault("SEQUENCE", "0x0");
        r.sequence = (int) Long.parseLong(seq.startsWith("0x") ? seq.substring(2) : seq, 16);
        Integer last = server.idleSeq.get(d.userId);
        if (r.keys == null || last == null || r.sequence <= last) {
            return null;
        }
        byte[] clear = r.keys.idle(r.keys.idleC2S, body, pos, body.length - pos, r.sequence, false);
        String text = new String(clear, StandardCharsets.ISO_8859_1);
        int cr = text.indexOf("\r\n");
        int close = text.lastIndexOf('}');
        if (!text.startsWith("HMAC=") || cr < 0 || close < cr) {
            return null;
        }
        String json = text.substring(cr + 2, close + 1);
        byte[] mac = ServerCrypto.unhex(text.substring(5, cr));
        if (!ServerCrypto.macEquals(ServerCrypto.hmac(r.keys.httpC2S, json.getBytes(StandardCharsets.ISO_8859_1)), mac)) {
            return null;
        }
        server.idleSeq.put(d.userId, r.sequence);
        r.json = JsonParser.parseString(json).getAsJsonObject();
        r.data = r.json.getAsJsonObject("data");
        r.request = r.data != null && r.data.has("request") ? r.data.get("request").getAsString() : "";
        return r;
    }

    private static int indexOf(byte[] b, int from) {
        for (int i = from; i + 1 < b.length; i++) {
            if (b[i] == '\r' && b[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    /** {"auth":..., "success": answer} or {"auth":..., "failure": ...}, signed and encrypted. */
    private void answer(HttpExchange ex, Request r, String successJson, int failCode, String failValue) throws IOException {
        StringBuilder sb = new StringBuilder("{");
        if (r.json.has("auth")) {
            sb.append("\"auth\":").append(r.json.get("auth")).append(',');
        }
        if (successJson != null) {
            sb.append("\"success\":").append(successJson);
        } else {
            JsonObject details = new JsonObject();
            details.addProperty("param", "request");
            details.addProperty("value", failValue);
            JsonObject f = new JsonObject();
            f.addProperty("code", failCode);
            f.add("details", details);
            sb.append("\"failure\":").append(f);
        }
        String json = sb.append('}').toString();
        byte[] mac = ServerCrypto.hmac(r.keys.httpS2C, json.getBytes(StandardCharsets.ISO_8859_1));
        byte[] clear = ("HMAC=0x" + ServerCrypto.hex(mac) + "\r\n" + json).getBytes(StandardCharsets.ISO_8859_1);
        byte[] enc = r.keys.idle(r.keys.idleS2C, clear, 0, clear.length, r.sequence, true);
        reply(ex, 200, "application/eschat-client-webservice-v3", enc);
    }

    private void refuse(HttpExchange ex) throws IOException {
        reply(ex, 403, "text/plain", "not authenticated".getBytes(StandardCharsets.US_ASCII));
    }

    // ---- lists ---------------------------------------------------------------------------------

    private void lists(HttpExchange ex, byte[] body) throws Exception {
        Request r = open(body);
        if (r == null) {
            refuse(ex);
            return;
        }
        if (!"getList".equals(r.request)) {
            answer(ex, r, null, 2, r.request);
            return;
        }
        String which = r.data.get("list").getAsString();
        Directory dir = server.directory;
        List list;
        if ("contacts".equals(which)) {
            list = dir.contactList(r.user.userId);
        } else if ("groups".equals(which)) {
            list = dir.groupList(r.user.userId);
        } else {
            Directory.Group g = dir.group(r.data.get("id").getAsInt());
            if (g == null || !Directory.contains(g.members, r.user.userId)) {
                answer(ex, r, null, 2, "id");
                return;
            }
            list = dir.memberList(g);
        }
        answer(ex, r, listWriter.packListFile(list), 0, null);
    }

    // ---- the web service: messages, list management, location manager, support log -----------

    private void webService(HttpExchange ex, byte[] body) throws Exception {
        if (isZip(ex)) {
            supportLog(ex, body);
            return;
        }
        Request r = open(body);
        if (r == null) {
            refuse(ex);
            return;
        }
        int me = r.user.userId;
        Directory dir = server.directory;
        JsonObject d = r.data;
        switch (r.request) {
            case "sendMessage": {
                Directory.Message m = new Directory.Message();
                m.mid = nextMid++;
                m.fromUid = me;
                m.timestamp = System.currentTimeMillis() / 1000L;
                Set<Integer> to = new LinkedHashSet<>();
                if (d.has("toGroup") && d.get("toGroup").getAsInt() > 0) {
                    m.toGid = d.get("toGroup").getAsInt();
                    Directory.Group g = dir.group(m.toGid);
                    if (g == null || !Directory.contains(g.members, me)) {
                        answer(ex, r, null, 2, "toGroup");
                        return;
                    }
                    for (int uid : g.members) {
                        to.add(uid);
                    }
                }
                if (d.has("toContacts")) {
                    for (JsonElement e : d.getAsJsonArray("toContacts")) {
                        if (dir.user(e.getAsInt()) != null) {
                            to.add(e.getAsInt());
                        }
                    }
                }
                to.remove(me);
                if (to.isEmpty()) {
                    answer(ex, r, null, 2, "toContacts");
                    return;
                }
                m.recipients = to.stream().mapToInt(Integer::intValue).toArray();
                for (MessageContent c : gson.fromJson(d.getAsJsonArray("content"), MessageContent[].class)) {
                    if ("text/plain".equals(c.type)) {
                        m.text = c.data;
                    } else if ("image/jpeg".equals(c.type)) {
                        m.image = c.data;
                    }
                }
                dir.messages.add(m);
                MessageManagerResponse a = new MessageManagerResponse();
                a.mid = m.mid;
                answer(ex, r, gson.toJson(a), 0, null);
                server.log("messages: " + r.user.username + " sent message " + m.mid + " to " + to);
                for (int uid : m.recipients) {
                    notifyMessages(uid);
                }
                return;
            }
            case "getMessageList": {
                int after = d.has("mid") ? d.get("mid").getAsInt() : 0;
                ArrayList<MessageManagerResponse.MetaData> out = new ArrayList<>();
                for (Directory.Message m : dir.messages) {
                    if (m.mid > after && visible(m, me)) {
                        out.add(metaData(m, me));
                        if (m.fromUid != me && m.received.add(me)) {
                            server.signalling.sentMessageState(m.fromUid);
                        }
                    }
                }
                MessageManagerResponse a = new MessageManagerResponse();
                a.total = count(me, false);
                a.unopened = count(me, true);
                a.messages = out.toArray(new MessageManagerResponse.MetaData[0]);
                answer(ex, r, gson.toJson(a), 0, null);
                return;
            }
            case "getMessage": {
                Directory.Message m = message(d.get("mid").getAsInt(), me);
                if (m == null) {
                    answer(ex, r, null, 2, "mid");
                    return;
                }
                MessageManagerResponse a = new MessageManagerResponse();
                a.mid = m.mid;
                ArrayList<MessageContent> content = new ArrayList<>();
                if (m.text != null) {
                    content.add(new MessageContent(content.size(), "text/plain", m.text));
                }
                if (m.image != null) {
                    content.add(new MessageContent(content.size(), "image/jpeg", m.image));
                }
                a.content = content.toArray(new MessageContent[0]);
                answer(ex, r, gson.toJson(a), 0, null);
                return;
            }
            case "statusMessage":
            case "statusAllMessages": {
                int status = d.get("status").getAsInt();
                MessageManagerResponse a = new MessageManagerResponse();
                for (Directory.Message m : dir.messages) {
                    boolean chosen = "statusAllMessages".equals(r.request) || m.mid == d.get("mid").getAsInt();
                    if (chosen && visible(m, me)) {
                        setStatus(m, me, status);
                        a.mid = m.mid;
                    }
                }
                answer(ex, r, gson.toJson(a), 0, null);
                return;
            }
            case "getMessageStatusList": {
                ArrayList<MessageStatusMetaData> out = new ArrayList<>();
                for (Directory.Message m : dir.messages) {
                    if (m.fromUid == me) {
                        MessageStatusMetaData s = new MessageStatusMetaData();
                        s.mid = m.mid;
                        s.total = m.recipients.length + 1;
                        s.received = m.received.size() + 1;
                        s.opened = m.opened.size() + 1;
                        out.add(s);
                    }
                }
                MessageManagerResponse a = new MessageManagerResponse();
                a.statuses = out.toArray(new MessageStatusMetaData[0]);
                answer(ex, r, gson.toJson(a), 0, null);
                return;
            }
            case "getLocations":                                   // the users named, or all of one's contacts
            case "getGroupLocations": {                            // the members of a group one is in
                int[] uids;
                if ("getGroupLocations".equals(r.request)) {
                    Directory.Group g = dir.group(d.get("gid").getAsInt());
                    if (g == null || !Directory.contains(g.members, me)) {
                        answer(ex, r, null, 2, "gid");
                        return;
                    }
                    uids = g.members;
                } else {
                    uids = d.has("uids") && d.get("uids").isJsonArray() ? ints(d.getAsJsonArray("uids"))
                            : dir.contactsOf.get(me).stream().mapToInt(Integer::intValue).toArray();
                }
                ArrayList<NamedLocationInfo> out = new ArrayList<>();
                for (int uid : uids) {
                    LocationInfo l = dir.locations.get(uid);
                    if (l != null) {
                        out.add(named(uid, l));
                    }
                }
                LocationManagerResponse a = new LocationManagerResponse();
                a.locations = out.toArray(new NamedLocationInfo[0]);
                answer(ex, r, gson.toJson(a), 0, null);
                return;
            }
            default:
                listManagement(ex, r);
        }
    }

    /** Creates groups, adds and removes members and contacts, blocks entries (DND), favourites, searches. */
    private void listManagement(HttpExchange ex, Request r) throws IOException {
        Directory dir = server.directory;
        Directory.User me = r.user;
        JsonObject d = r.data;
        Set<Integer> contactsChanged = new LinkedHashSet<>();
        Set<Integer> groupsChanged = new LinkedHashSet<>();
        Directory.Group group = null;
        ListManagementResponse a = new ListManagementResponse();
        switch (r.request) {
            case "createGroup": {
                if (!allowed(me, "FK_ALLOW_LM_GROUPS")) {
                    answer(ex, r, null, 3, r.request);
                    return;
                }
                group = dir.createGroup(me, d.get("name").getAsString(), d.get("personal").getAsInt() == 1, ints(d.getAsJsonArray("uids")));
                for (int uid : group.members) {
                    groupsChanged.add(uid);
                }
                a.total = 1;
                a.entries = new ListManagementResponse.LmEntry[] {entry(group.gid, group.name, null, null)};
                break;
            }
            case "addMembersToGroup":
            case "deleteMembersFromGroup": {
                group = dir.group(d.get("gid").getAsInt());
                if (group == null || !Directory.contains(group.members, me.userId) || !allowed(me, "FK_ALLOW_LM_GROUPS")
                        || (group.owner != 0 && group.owner != me.userId)) {
                    answer(ex, r, null, 3, r.request);
                    return;
                }
                groupsChanged.addAll(dir.changeMembers(group, ints(d.getAsJsonArray("uids")), r.request.startsWith("add")));
                break;
            }
            case "addContacts":
            case "deleteContacts": {
                if (!allowed(me, "FK_ALLOW_LM_CONTACTS")) {
                    answer(ex, r, null, 3, r.request);
                    return;
                }
                for (int uid : ints(d.getAsJsonArray("uids"))) {
                    if (dir.user(uid) != null && uid != me.userId) {
                        if (r.request.startsWith("add")) {
                            dir.contactsOf.get(me.userId).add(uid);
                        } else {
                            dir.contactsOf.get(me.userId).remove(uid);
                        }
                    }
                }
                contactsChanged.add(me.userId);
                break;
            }
            case "blockContacts":
            case "unblockContacts":
            case "blockGroups":
            case "unblockGroups": {
                boolean contacts = r.request.endsWith("Contacts");
                for (int id : ints(d.getAsJsonArray(contacts ? "uids" : "gids"))) {
                    if (r.request.startsWith("block")) {
                        dir.blocked.get(me.userId).add(id);
                    } else {
                        dir.blocked.get(me.userId).remove(id);
                    }
                }
                (contacts ? contactsChanged : groupsChanged).add(me.userId);
                break;
            }
            case "setFavorite": {
                int id = d.get("id").getAsInt();
                if (d.get("state").getAsInt() == 1) {
                    dir.favorites.get(me.userId).add(id);
                } else {
                    dir.favorites.get(me.userId).remove(id);
                }
                (d.get("group").getAsInt() == 1 ? groupsChanged : contactsChanged).add(me.userId);
                break;
            }
            case "search": {
                String value = d.get("value").getAsString().toLowerCase();
                ArrayList<ListManagementResponse.LmEntry> found = new ArrayList<>();
                if (d.get("type").getAsInt() == 1) {
                    for (Directory.Group g : dir.data.groups) {
                        if (g.type != 0 && g.name.toLowerCase().contains(value)) {
                            found.add(entry(g.gid, g.name, null, null));
                        }
                    }
                } else {
                    for (Directory.User u : dir.data.users) {
                        String all = (u.username + " " + u.firstName + " " + u.lastName).toLowerCase();
                        if (u.userId != me.userId && all.contains(value)) {
                            found.add(entry(u.userId, u.username, u.firstName, u.lastName));
                        }
                    }
                }
                a.total = found.size();
                a.entries = found.toArray(new ListManagementResponse.LmEntry[0]);
                break;
            }
            default:
                answer(ex, r, null, 2, r.request);
                return;
        }
        answer(ex, r, gson.toJson(a), 0, null);
        for (int uid : contactsChanged) {
            dir.contactListVersion.merge(uid, 1, Integer::sum);
        }
        Set<Integer> told = new LinkedHashSet<>(contactsChanged);
        told.addAll(groupsChanged);
        if (!groupsChanged.isEmpty() && group == null) {
            for (int uid : groupsChanged) {
                dir.groupListVersion.merge(uid, 1, Integer::sum);
            }
        }
        for (int uid : told) {
            server.signalling.listChanged(uid, group);
        }
        server.log("lists: " + me.username + " " + r.request + ", lists of " + told + " changed");
    }

    private static boolean allowed(Directory.User u, String key) {
        return Boolean.TRUE.equals(u.featureKeys.get(key));
    }

    private static ListManagementResponse.LmEntry entry(int id, String name, String first, String last) {
        ListManagementResponse.LmEntry e = new ListManagementResponse.LmEntry();
        e.id = id;
        e.name = name;
        e.first = first;
        e.last = last;
        return e;
    }

    private static int[] ints(JsonArray a) {
        int[] out = new int[a == null ? 0 : a.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = a.get(i).getAsInt();
        }
        return out;
    }

    // ---- messages ------------------------------------------------------------------------------

    private static boolean visible(Directory.Message m, int uid) {
        return !m.deleted.contains(uid) && (m.fromUid == uid || Directory.contains(m.recipients, uid));
    }

    private Directory.Message message(int mid, int uid) {
        for (Directory.Message m : server.directory.messages) {
            if (m.mid == mid && visible(m, uid)) {
                return m;
            }
        }
        return null;
    }

    private int count(int uid, boolean unopenedOnly) {
        int n = 0;
        for (Directory.Message m : server.directory.messages) {
            if (visible(m, uid) && (!unopenedOnly || (m.fromUid != uid && !m.opened.contains(uid)))) {
                n++;
            }
        }
        return n;
    }

    /** 1 opened, 2 deleted. */
    private void setStatus(Directory.Message m, int uid, int status) {
        if (status == 2) {
            m.deleted.add(uid);
        } else if (status == 1 && m.fromUid != uid && m.opened.add(uid)) {
            m.received.add(uid);
            server.signalling.sentMessageState(m.fromUid);
        }
    }

    private MessageManagerResponse.MetaData metaData(Directory.Message m, int uid) {
        Directory dir = server.directory;
        Directory.User from = dir.user(m.fromUid);
        MessageManagerResponse.MetaData md = new MessageManagerResponse.MetaData();
        md.mid = m.mid;
        md.fromUid = from.userId;
        md.from = from.username;
        md.fromFirst = from.firstName;
        md.fromLast = from.lastName;
        md.fromCustomer = from.customer;
        md.senderNotReceiver = m.fromUid == uid;
        md.toGid = m.toGid;
        md.toGroup = m.toGid > 0 && dir.group(m.toGid) != null ? dir.group(m.toGid).name : null;
        md.timestamp = m.timestamp;
        md.status = m.fromUid == uid || m.opened.contains(uid) ? 1 : 0;
        md.summary = m.text != null ? m.text : "";
        // The counts include the sender, who has the message and has read it.
        md.total = m.recipients.length + 1;
        md.received = m.received.size() + 1;
        md.opened = m.opened.size() + 1;
        md.receivers = new MessageParticipant[m.recipients.length];
        for (int i = 0; i < m.recipients.length; i++) {
            Directory.User u = dir.user(m.recipients[i]);
            MessageParticipant p = new MessageParticipant();
            p.uid = u.userId;
            p.username = u.username;
            p.first = u.firstName;
            p.last = u.lastName;
            p.customer = u.customer;
            md.receivers[i] = p;
        }
        ArrayList<MessageManagerResponse.ContentMetaData> content = new ArrayList<>();
        for (String t : new String[] {m.text != null ? "text/plain" : null, m.image != null ? "image/jpeg" : null}) {
            if (t != null) {
                MessageManagerResponse.ContentMetaData c = new MessageManagerResponse.ContentMetaData();
                c.id = content.size();
                c.type = t;
                content.add(c);
            }
        }
        md.content = content.toArray(new MessageManagerResponse.ContentMetaData[0]);
        return md;
    }

    /** MessageNotify to a registered user: their message total and how many are unopened. */
    void notifyMessages(int uid) {
        server.signalling.messageNotify(uid, count(uid, false), count(uid, true));
    }

    private NamedLocationInfo named(int uid, LocationInfo l) {
        Directory.User u = server.directory.user(uid);
        NamedLocationInfo n = new NamedLocationInfo();
        n.userId = uid;
        n.username = u.username;
        n.customer = u.customer;
        n.gids = server.directory.groupsOf(uid).stream().mapToInt(g -> g.gid).toArray();
        n.valid = l.valid;
        n.latitude = l.latitude;
        n.longitude = l.longitude;
        n.altitude = l.altitude;
        n.heading = l.heading;
        n.speed = l.speed;
        n.accuracy = l.accuracy;
        n.timestamp = l.timestamp;
        return n;
    }

    private static boolean isZip(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.startsWith("application/zip");
    }

    /** The support log: the zip the client posts is kept in the data folder's support directory. */
    private void supportLog(HttpExchange ex, byte[] body) throws IOException {
        Path dir = server.dataDir.resolve("support");
        Files.createDirectories(dir);
        Path file = dir.resolve("support-" + System.currentTimeMillis() + "-" + (++uploads) + ".zip");
        Files.write(file, body);
        server.log("support: kept " + body.length + " bytes in " + file);
        reply(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.US_ASCII));
    }
}
