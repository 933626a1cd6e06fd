// Stand-in for the comment server (a Commento-style API) and for Google's OAuth token endpoint,
// which can't be had. It keeps commenters and comments in memory and computes each answer.
//
//   java stubs/comments/CommentsServer.java [port] [moderator-email...]   (0 picks a free port)
//
// It prints "listening on <port>" and serves until stopped. The settings
// comments.apiUrl=http://127.0.0.1:<port>/api/ and google.tokenUrl=http://127.0.0.1:<port>/google/
// point the app at it. Routes (JSON bodies, answers with "success"):
//   POST /api/comment/rootlist     {commenterToken, path, page, pageSize}: a page of the path's top-level
//                                   comments, newest first, with totalCount (all top-level ones)
//   POST /api/comment/subtreelist  {commenterToken, path, commentHex}: that comment and all its replies
//   POST /api/comment/new          {commenterToken, path, parentHex, markdown}
//   POST /api/comment/delete       {commenterToken, commentHex}: by its author or a moderator
//   POST /api/comment/context      {commentHex}: rootParentHex, the top-level comment above it or "root"
//   POST /api/commenter/self       {commenterToken}
//   POST /api/commenter/update-name {commenterToken, name}
//   GET  /api/commenter/token/new
//   GET  /api/oauth/skyapp/callback?commenterToken=..&googleAccessToken=..: signs the token in
//   POST /google/token             form code, redirect_uri, grant_type=authorization_code: an access
//                                   token for the account in the code (see stubs/java/stubs/signin)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentsServer {
    record Commenter(String hex, String email, String[] name) {
    }

    static final class Comment {
        String hex, commenterHex, parentHex, path, markdown, creationDate;
    }

    static final List<Comment> comments = new ArrayList<>();
    static final Map<String, Commenter> commenters = new HashMap<>();
    static final Map<String, String> tokens = new HashMap<>();        // commenter token -> commenter hex or ""
    static final Map<String, String> googleTokens = new HashMap<>();  // access token -> account email
    static Set<String> moderators;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    public static void main(String[] args) throws Exception {
        moderators = Set.of(args.length > 1 ? java.util.Arrays.copyOfRange(args, 1, args.length) : new String[0]);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
        http.createContext("/", CommentsServer::handle);
        http.start();
        System.out.println("listening on " + http.getAddress().getPort());
    }

    static void handle(HttpExchange e) throws IOException {
        String answer;
        int status = 200;
        try {
            String body = new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String route = e.getRequestURI().getPath();
            Map<String, String> in = route.startsWith("/google/") || "GET".equals(e.getRequestMethod())
                    ? form(route.startsWith("/google/") ? body : e.getRequestURI().getRawQuery()) : json(body);
            answer = switch (route) {
                case "/api/comment/rootlist" -> list(in, true);
                case "/api/comment/subtreelist" -> list(in, false);
                case "/api/comment/new" -> add(in);
                case "/api/comment/delete" -> delete(in);
                case "/api/comment/context" -> context(in.get("commentHex"));
                case "/api/commenter/self" -> self(in);
                case "/api/commenter/update-name" -> updateName(in);
                case "/api/commenter/token/new" -> newToken();
                case "/api/oauth/skyapp/callback" -> callback(in);
                case "/google/token" -> googleToken(in);
                default -> null;
            };
            if (answer == null) {
                status = 404;
                answer = fail("no such route");
            }
        } catch (RuntimeException ex) {
            status = 400;
            answer = fail(String.valueOf(ex.getMessage()));
        }
        if (answer.startsWith("!")) {
            status = 401;
            answer = answer.substring(1);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        e.getResponseHeaders().set("Content-Type", "application/json");
        e.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The commenter hex of a signed-in token, "" for "anonymous"; null for a token it never gave. */
    static String commenterOf(String token) {
        return "anonymous".equals(token) ? "" : tokens.get(token);
    }

    static Comment find(String hex) {
        return comments.stream().filter(c -> c.hex.equals(hex)).findFirst().orElse(null);
    }

    static List<Comment> replies(Comment parent) {
        List<Comment> all = new ArrayList<>();
        for (Comment c : comments) {
            if (c.parentHex.equals(parent.hex)) {
                all.add(c);
                all.addAll(replies(c));
            }
        }
        return all;
    }

    static String list(Map<String, String> in, boolean roots) {
        String commenter = commenterOf(in.get("commenterToken"));
        if (commenter == null) {
            return fail("no such commenter token");
        }
        String path = in.get("path");
        List<Comment> top = new ArrayList<>();
        for (Comment c : comments) {
            if (c.path.equals(path) && c.parentHex.equals("root")) {
                top.add(0, c);
            }
        }
        List<Comment> answer = new ArrayList<>();
        if (roots) {
            int size = Integer.parseInt(in.get("pageSize"));
            int from = (Integer.parseInt(in.get("page")) - 1) * size;
            answer.addAll(top.subList(Math.min(from, top.size()), Math.min(from + size, top.size())));
        } else {
            Comment root = find(in.get("commentHex"));
            if (root == null || !root.path.equals(path)) {
                return fail("no such comment");
            }
            answer.add(root);
            answer.addAll(replies(root));
        }
        StringBuilder list = new StringBuilder();
        Map<String, String> who = new LinkedHashMap<>();
        for (Comment c : answer) {
            list.append(list.length() == 0 ? "" : ",").append(obj("commentHex", c.hex, "commenterHex", c.commenterHex,
                    "parentHex", c.parentHex, "markdown", c.markdown, "html", html(c.markdown),
                    "creationDate", c.creationDate, "repliesCount", replies(c).size(), "isRoot", c.parentHex.equals("root")));
            who.put(c.commenterHex, commenterJson(commenters.get(c.commenterHex)));
        }
        StringBuilder map = new StringBuilder();
        who.forEach((hex, json) -> map.append(map.length() == 0 ? "" : ",").append(str(hex)).append(':').append(json));
        return "{\"success\":true,\"comments\":[" + list + "],\"commenters\":{" + map + "},\"totalCount\":" + top.size()
                + ",\"isModerator\":" + isModerator(commenter) + "}";
    }

    static String add(Map<String, String> in) {
        String commenter = commenterOf(in.get("commenterToken"));
        if (commenter == null || commenter.isEmpty()) {
            return fail("sign in to comment");
        }
        String parent = in.get("parentHex");
        if (!parent.equals("root") && find(parent) == null) {
            return fail("no such parent comment");
        }
        Comment c = new Comment();
        c.hex = hex();
        c.commenterHex = commenter;
        c.parentHex = parent;
        c.path = in.get("path");
        c.markdown = in.get("markdown");
        c.creationDate = DATE.format(Instant.now());
        comments.add(c);
        return obj("success", true, "commentHex", c.hex, "html", html(c.markdown));
    }

    static String delete(Map<String, String> in) {
        String commenter = commenterOf(in.get("commenterToken"));
        Comment c = find(in.get("commentHex"));
        if (commenter == null || commenter.isEmpty() || c == null) {
            return fail("no such comment or commenter");
        }
        if (!c.commenterHex.equals(commenter) && !isModerator(commenter)) {
            return fail("not allowed");
        }
        comments.removeAll(replies(c));
        comments.remove(c);
        return obj("success", true);
    }

    static String context(String hex) {
        Comment c = find(hex);
        if (c == null) {
            return fail("no such comment");
        }
        String root = "root";
        while (!c.parentHex.equals("root")) {
            c = find(c.parentHex);
            root = c.hex;
        }
        return obj("success", true, "rootParentHex", root);
    }

    static String self(Map<String, String> in) {
        String commenter = commenterOf(in.get("commenterToken"));
        if (commenter == null || commenter.isEmpty()) {
            return fail("not signed in");
        }
        return "{\"success\":true,\"commenter\":" + commenterJson(commenters.get(commenter)) + "}";
    }

    static String updateName(Map<String, String> in) {
        String commenter = commenterOf(in.get("commenterToken"));
        if (commenter == null || commenter.isEmpty() || in.get("name").isBlank()) {
            return fail("not signed in, or no name");
        }
        commenters.get(commenter).name()[0] = in.get("name").trim();
        return obj("success", true);
    }

    static String newToken() {
        String token = hex();
        tokens.put(token, "");
        return obj("success", true, "commenterToken", token);
    }

    static String callback(Map<String, String> in) {
        String email = googleTokens.get(in.get("googleAccessToken"));
        String token = in.get("commenterToken");
        if (email == null || !"".equals(tokens.get(token))) {
            return "!" + fail("unknown Google token or commenter token");
        }
        Commenter commenter = commenters.values().stream().filter(c -> c.email().equals(email)).findFirst().orElse(null);
        if (commenter == null) {
            commenter = new Commenter(hex(), email, new String[]{email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'))});
            commenters.put(commenter.hex(), commenter);
        }
        tokens.put(token, commenter.hex());
        return obj("success", true);
    }

    static String googleToken(Map<String, String> in) {
        String code = in.getOrDefault("code", "");
        // Only grant_type, the presence of redirect_uri and the code's shape are checked here;
        // client_id, client_secret and the redirect_uri's value are ignored, while Google's
        // endpoint checks the client and requires the redirect URI to match the one the code was
        // issued for.
        if (!"authorization_code".equals(in.get("grant_type")) || !in.containsKey("redirect_uri") || !code.startsWith("4/") || !code.contains(".")) {
            return "!" + obj("error", "invalid_grant");
        }
        // The account email is read out of the code itself, the Base64 text between "4/" and the
        // first dot, whereas Google only accepts codes it issued and looks the account up itself.
        String email = new String(Base64.getUrlDecoder().decode(code.substring(2, code.indexOf('.'))), StandardCharsets.UTF_8);
        // The token stays valid for as long as this server runs, although the answer says it
        // expires in 3599 seconds; Google's access tokens do expire.
        String token = "ya29." + hex();
        googleTokens.put(token, email);
        return obj("access_token", token, "token_type", "Bearer", "expires_in", 3599);
    }

    static boolean isModerator(String commenterHex) {
        Commenter c = commenters.get(commenterHex);
        return c != null && moderators.contains(c.email());
    }

    static String commenterJson(Commenter c) {
        return obj("commenterHex", c.hex(), "name", c.name()[0], "email", c.email(), "isModerator", moderators.contains(c.email()));
    }

    static String html(String markdown) {
        // Markdown is not rendered in this stub: the text is only escaped and wrapped in one
        // paragraph, so emphasis, links and lists come back as their literal characters.
        return "<p>" + markdown.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p>";
    }

    static String hex() {
        return (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "");
    }

    static String fail(String message) {
        return obj("success", false, "message", message);
    }

    /** A JSON object of key, value pairs (strings, numbers and booleans). */
    static String obj(Object... pairs) {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            s.append(i == 0 ? "" : ",").append(str((String) pairs[i])).append(':')
                    .append(pairs[i + 1] instanceof String v ? str(v) : String.valueOf(pairs[i + 1]));
        }
        return s.append('}').toString();
    }

    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                b.append('\\').append(ch);
            } else if (ch < 0x20) {
                b.append(String.format("\\u%04x", (int) ch));
            } else {
                b.append(ch);
            }
        }
        return b.append('"').toString();
    }

    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

    /** The fields of a flat JSON object, values as text. */
    static Map<String, String> json(String body) {
        Map<String, String> map = new HashMap<>();
        Matcher m = FIELD.matcher(body);
        while (m.find()) {
            map.put(m.group(1), m.group(3) != null ? unescape(m.group(3)) : m.group(2));
        }
        return map;
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '\\') {
                b.append(ch);
                continue;
            }
            char next = s.charAt(++i);
            switch (next) {
                case 'n' -> b.append('\n');
                case 't' -> b.append('\t');
                case 'r' -> b.append('\r');
                case 'b' -> b.append('\b');
                case 'f' -> b.append('\f');
                case 'u' -> {
                    b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                default -> b.append(next);
            }
        }
        return b.toString();
    }

    /** The fields of a query string or a form body. */
    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
