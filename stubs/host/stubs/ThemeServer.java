// Stand-in for the theme server (not reachable here).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the theme server, which cannot be had here: an HTTP server on loopback that answers
 * the app's two POST requests from a small data set of accounts and themes. /theme/get lists the
 * themes the posted account may see (shared ones, and its own) as theme XML;
 * /theme/get/THEME/LAYOUT sends that layout's image as a JPEG. Unknown credentials get 404.
 */
public final class ThemeServer {

    /** One theme of the data set; owner null means shared. */
    public static final class ThemeData {
        public final int id;
        public final String owner;
        public String name;
        public String description;
        /** Seconds since the epoch. */
        public long modified;
        public boolean nameAsTitle;
        public boolean layouts;
        public boolean demoMode;
        /** Layout id to its image colour (RGB); each image is width x height. */
        public final Map<Integer, Integer> images = new LinkedHashMap<>();
        public int width = 160;
        public int height = 120;

        public ThemeData(int id, String owner, String name, String description, long modified) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.description = description;
            this.modified = modified;
        }
    }

    public final Map<String, String> accounts = new HashMap<>();
    public final List<ThemeData> themes = new ArrayList<>();
    /** Requests served, as "path u=account". */
    public final List<String> requests = new ArrayList<>();
    private final HttpServer http;

    public ThemeServer() throws IOException {
        accounts.put("demo", "demo123");
        ThemeData office = new ThemeData(11, null, "Office", "Meeting rooms and open spaces", 1700000000L);
        office.layouts = true;
        office.demoMode = true;
        office.images.put(1, 0x00796B);
        office.images.put(7, 0xF9A825);
        themes.add(office);
        ThemeData hotel = new ThemeData(22, "demo", "Hotel Lobby", "The demo account's own theme", 1700000000L);
        hotel.nameAsTitle = true;
        hotel.images.put(2, 0x5D4037);
        hotel.images.put(3, 0x283593);
        themes.add(hotel);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/theme/get", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.US_ASCII));
            }
        }
        final String account = form.get("u");
        final String path = exchange.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(path + " u=" + account);
        }
        byte[] body = null;
        String type = "text/xml";
        if (account == null || form.get("p") != null && form.get("p").equals(accounts.get(account))) {
            final String[] parts = path.split("/");
            if (parts.length == 3) {
                body = list(account).getBytes(StandardCharsets.UTF_8);
            } else if (parts.length == 5) {
                body = image(account, parts[3], parts[4]);
                type = "image/jpeg";
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private boolean visible(ThemeData theme, String account) {
        return theme.owner == null || theme.owner.equals(account);
    }

    private String list(String account) {
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><themes version=\"1\">");
        for (ThemeData theme : themes) {
            if (!visible(theme, account)) {
                continue;
            }
            xml.append("<theme id=\"").append(theme.id).append("\">")
                .append("<name>").append(escape(theme.name)).append("</name>")
                .append("<description>").append(escape(theme.description)).append("</description>")
                .append("<modifyTime>").append(theme.modified).append("</modifyTime>")
                .append("<useNameAsTitle active=\"").append(theme.nameAsTitle ? 1 : 0).append("\"/>")
                .append("<enableLayouts active=\"").append(theme.layouts ? 1 : 0).append("\"/>")
                .append("<enableDemoMode active=\"").append(theme.demoMode ? 1 : 0).append("\"/>")
                .append("<sharedTheme shared=\"").append(theme.owner == null ? 1 : 0).append("\"/>");
            for (int layout : theme.images.keySet()) {
                xml.append("<layout id=\"").append(layout).append("\"><width>").append(theme.width)
                    .append("</width><height>").append(theme.height).append("</height></layout>");
            }
            xml.append("</theme>");
        }
        return xml.append("</themes>").toString();
    }

    private byte[] image(String account, String themeId, String layoutId) throws IOException {
        for (ThemeData theme : themes) {
            if (visible(theme, account) && String.valueOf(theme.id).equals(themeId)) {
                final Integer rgb = theme.images.get(Integer.valueOf(layoutId));
                if (rgb == null) {
                    return null;
                }
                final BufferedImage image = new BufferedImage(theme.width, theme.height, BufferedImage.TYPE_INT_RGB);
                final java.awt.Graphics2D g = image.createGraphics();
                g.setColor(new Color(rgb));
                g.fillRect(0, 0, theme.width, theme.height);
                g.dispose();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", out);
                return out.toByteArray();
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
