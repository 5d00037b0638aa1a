// Stand-in for the NORLENIA ad server: a small HTTP server on 127.0.0.1 that fills the space ids it
// is started with and answers 204 (no ad) for any other. Its banner is built from the query, with a
// click-through link and the links that ask the view to expand, resize and close.
package com.norlenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdServerStub {
    private static final String[] TARGETING = {"age", "gender", "keywords", "birthday", "lat", "lon"};

    private final HttpServer mServer;
    private final List<String> mFilled;

    public AdServerStub(String... filledSpaceIds) throws IOException {
        mFilled = Arrays.asList(filledSpaceIds);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/ad", this::answer);
        mServer.start();
    }

    /** The address for the view's url setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/ad";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String p = query.get("p");
        if (!mFilled.contains(p)) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><a href=\"").append(getUrl()).append("/click?p=").append(p)
                .append("\">Ad ").append(p).append(' ').append(query.get("width")).append('x').append(query.get("height"))
                .append("true".equals(query.get("testmode")) ? " (test)" : "").append("</a><p>");
        for (String key : TARGETING) {
            if (query.containsKey(key))
                html.append(key).append('=').append(query.get(key)).append(' ');
        }
        html.append("</p><a href=\"norlenia://expand\">Expand</a> <a href=\"norlenia://resize?width=300&height=250\">Resize</a>")
                .append(" <a href=\"norlenia://close\">Close</a></body></html>");
        byte[] body = html.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }
}
