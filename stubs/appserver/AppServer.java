// Stand-in for the app's content server (http://appserver.example/app/), which can't be had here.
// Run: java stubs/appserver/AppServer.java PORT [CONTENT_FOLDER]   (port 0 picks a free one)
// The app reaches it through the JVM's proxy settings, so requests come in proxy form
// (http://appserver.example/app/NAME.php?id=N). Each script's content is NAME.json in the content
// folder (stubs/appserver by default); images are served from its img/ folder. With ?id=N a list
// script answers its item N. Submissions to the Registra scripts are kept and printed; a request
// for a marketing item raises that item's "contatore" by one. The shipped files are never written:
// TimeAggiornamento is the time of the last change, to a file or to a counter.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppServer {
    static final List<String> FORMS = List.of("registra", "form", "formvaucher", "formrichiesta");
    static final List<String> LISTS = List.of("corsi", "marketing", "contatti2a", "contatti2b", "contatti2c", "contatti2d");

    final File folder;
    final List<Map<String, String>> submissions = new ArrayList<>();
    final Map<String, Integer> requests = new ConcurrentHashMap<>();
    volatile long lastChange;

    AppServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        AppServer app = new AppServer(new File(args.length > 1 ? args[1] : "stubs/appserver"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                app.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("AppServer listening on " + server.getAddress().getPort());
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!name.endsWith(".php")) {
            File image = new File(folder, "img/" + name);
            if (image.isFile())
                answer(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
            else
                answer(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String script = name.substring(0, name.length() - 4);
        if (FORMS.contains(script)) {
            Map<String, String> fields = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (submissions) {
                submissions.add(fields);
            }
            if (script.equals("formrichiesta")) {
                requests.merge(fields.get("id"), 1, Integer::sum);
                lastChange = System.currentTimeMillis();
            }
            System.out.println("received " + script + " " + fields);
            json(exchange, Map.of("ok", 1));
            return;
        }
        File file = new File(folder, script + ".json");
        if (!file.isFile()) {
            answer(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Object content = new Json(Files.readString(file.toPath())).value();
        String query = exchange.getRequestURI().getQuery();
        if (script.equals("generico")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> generico = (Map<String, Object>) content;
            generico.put("TimeAggiornamento", timeAggiornamento());
        } else if (query != null && query.startsWith("id=") && LISTS.contains(script)) {
            content = item(script, (List<?>) content, query.substring(3));
            if (content == null) {
                answer(exchange, 404, "text/plain", new byte[0]);
                return;
            }
        }
        json(exchange, content);
    }

    /** The time of the last change: the newest content file, or the last counter raised. */
    long timeAggiornamento() {
        long time = lastChange;
        for (File file : folder.listFiles((dir, n) -> n.endsWith(".json")))
            time = Math.max(time, file.lastModified());
        return time;
    }

    /** Item id of a list of one-key objects {category: [items]}, with its details filled in. */
    @SuppressWarnings("unchecked")
    Map<String, Object> item(String script, List<?> list, String id) {
        for (Object group : list)
            for (Map.Entry<String, Object> category : ((Map<String, Object>) group).entrySet())
                for (Object o : (List<?>) category.getValue()) {
                    Map<String, Object> item = (Map<String, Object>) o;
                    if (!id.equals(String.valueOf(item.get("id"))))
                        continue;
                    Map<String, Object> answer = new LinkedHashMap<>(item);
                    answer.put("TitoloCategoria", category.getKey());
                    answer.put("Titolo", item.get("titolo"));
                    answer.put("Contenuto", item.get("contenuto"));
                    if (script.equals("marketing"))
                        answer.put("contatore", String.valueOf(Integer.parseInt(String.valueOf(item.get("contatore")))
                                + requests.getOrDefault(id, 0)));
                    return answer;
                }
        return null;
    }

    static Map<String, String> fields(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    static void json(HttpExchange exchange, Object content) throws IOException {
        answer(exchange, 200, "application/json; charset=utf-8", Json.write(content).getBytes(StandardCharsets.UTF_8));
    }

    static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true, false and null. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    String key = (String) value();
                    next();
                    map.put(key, value());
                } while (next() == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do
                    list.add(value());
                while (next() == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"';) {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if ("nrtbf".indexOf(c) >= 0)
                            c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
                    }
                    b.append(c);
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0)
                i++;
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false"))
                return Boolean.valueOf(word);
            if (word.equals("null"))
                return null;
            return word.contains(".") ? (Object) Double.valueOf(word) : (Object) Long.valueOf(word);
        }

        /** Skips white space and returns the next character, consuming it. */
        char next() {
            skip();
            return s.charAt(i++);
        }

        void skip() {
            while (Character.isWhitespace(s.charAt(i)))
                i++;
        }

        static String write(Object o) {
            if (o instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                    b.append(b.length() > 1 ? "," : "").append(write(e.getKey())).append(':').append(write(e.getValue()));
                return b.append('}').toString();
            }
            if (o instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object e : (List<?>) o)
                    b.append(b.length() > 1 ? "," : "").append(write(e));
                return b.append(']').toString();
            }
            if (o instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\')
                        b.append('\\').append(c);
                    else if (c < ' ')
                        b.append(String.format("\\u%04x", (int) c));
                    else
                        b.append(c);
                }
                return b.append('"').toString();
            }
            return String.valueOf(o);
        }
    }
}
