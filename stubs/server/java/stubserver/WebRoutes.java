/*
 * Replacement app server: the web pages the app's WebViews open (web/pages.json). Each page is
 * plain HTML made for the client the path names (or ?client_id=, or the session cookie), with the
 * links and URL markers the app's WebViewClients react to; its forms post to /save/{form}/{clientId},
 * which checks the fields (web/pages.json "forms") and keeps them on the client's record under
 * "webForms", and the certificate image that pages offer for download is drawn for the client.
 * Part of the stub server described in AppServer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WebRoutes {
    // Key of the client's record that holds what the pages' forms saved, by form name.
    public static final String FORMS = "webForms";
    static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z_]+(\\.[A-Za-z_]+)*)\\}");

    public final AppServer server;
    final JSONObject pages;
    final JSONObject forms;

    private WebRoutes(AppServer server) throws JSONException {
        this.server = server;
        JSONObject data = new JSONObject(AppServer.data("web/pages.json"));
        this.pages = data.getJSONObject("pages");
        this.forms = data.getJSONObject("forms");
    }

    public static void register(AppServer server) {
        WebRoutes routes;
        try {
            routes = new WebRoutes(server);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (Iterator<String> keys = routes.pages.keys(); keys.hasNext(); ) {
            String key = keys.next();
            server.serve("/" + key, ex -> routes.page(ex, key));
        }
        server.serve("/save/", routes::save);
        server.serve("/certificate/", routes::certificate);
    }

    /** What a request names: its client (or null) and the path segments after it. */
    class Target {
        JSONObject client;
        String clientId = "";
        String arg = "";
        Map<String, String> params;

        Target(HttpExchange ex, String[] rest) throws IOException {
            params = AppServer.params(ex);
            int i = 0;
            if (rest.length > 0 && server.client(rest[0]) != null) {
                clientId = rest[i++];
            } else if (params.get("client_id") != null) {
                clientId = params.get("client_id");
            } else if (server.clientIdOf(ex) != null) {
                clientId = server.clientIdOf(ex);
            }
            client = server.client(clientId);
            if (i < rest.length) {
                arg = rest[i];
            }
        }
    }

    static String[] rest(String path, String prefix) {
        String rest = path.length() > prefix.length() ? path.substring(prefix.length() + 1) : "";
        return rest.isEmpty() ? new String[0] : rest.split("/");
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    void html(HttpExchange ex, int code, String title, String body) throws IOException {
        AppServer.reply(ex, code, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + escape(title) + "</title></head>\n<body>\n<h1>"
                + escape(title) + "</h1>\n" + body + "\n</body></html>\n");
    }

    /** Fills {base}, {cid}, {name}, {arg}, {param.X}, {wizard.X}, {client.X} and {form.NAME.X}. */
    String fill(String text, Target t) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String[] key = m.group(1).split("\\.");
            String value = "";
            JSONObject client = t.client == null ? new JSONObject() : t.client;
            JSONObject saved = client.optJSONObject(FORMS);
            if (key[0].equals("base")) {
                value = server.url();
            } else if (key[0].equals("cid")) {
                value = t.clientId;
            } else if (key[0].equals("name")) {
                value = client.optString("NAME");
            } else if (key[0].equals("arg")) {
                value = t.arg;
            } else if (key[0].equals("param") && key.length == 2) {
                value = t.params.containsKey(key[1]) ? t.params.get(key[1]) : "";
            } else if (key[0].equals("wizard") && key.length == 2 && client.optJSONObject("wizard") != null) {
                value = client.optJSONObject("wizard").optString(key[1]);
            } else if (key[0].equals("client") && key.length == 2) {
                value = client.optString(key[1]);
            } else if (key[0].equals("form") && key.length == 3 && saved != null && saved.optJSONObject(key[1]) != null) {
                value = saved.optJSONObject(key[1]).optString(key[2]);
            } else {
                value = m.group();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(escape(value)));
        }
        m.appendTail(out);
        return out.toString();
    }

    public void page(HttpExchange ex, String key) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        JSONObject page = pages.getJSONObject(key);
        if (!path.equals("/" + key) && !path.startsWith("/" + key + "/")) {
            html(ex, 404, "Page not found", "<p>No page at " + escape(path) + "</p>");
            return;
        }
        Target t = new Target(ex, rest(path, "/" + key));
        if (t.client == null && page.optBoolean("client", true)) {
            html(ex, 404, "Unknown client", "<p>This page needs a client id.</p>");
            return;
        }
        StringBuilder body = new StringBuilder();
        boolean hindi = "hi".equals(t.params.get("lan")) && page.has("text_hi");
        body.append(fill(page.optString(hindi ? "text_hi" : "text"), t)).append('\n');
        JSONArray show = page.optJSONArray("show");
        for (int i = 0; show != null && i < show.length(); i++) {
            body.append(saved(t, show.getString(i)));
        }
        if (page.optBoolean("badges")) {
            body.append(badges(t));
        }
        if (page.optBoolean("weights")) {
            body.append(weights(t));
        }
        if (page.has("form") && t.client == null) {
            body.append("<p class=\"login\">Log in to the app to use this form.</p>\n");
        } else if (page.has("form")) {
            body.append(form(t, page.getString("form")));
        }
        JSONArray links = page.optJSONArray("links");
        body.append("<ul class=\"links\">\n");
        for (int i = 0; links != null && i < links.length(); i++) {
            JSONArray link = links.getJSONArray(i);
            body.append("<li><a href=\"").append(fill(link.getString(1), t)).append("\">")
                    .append(escape(link.getString(0))).append("</a></li>\n");
        }
        body.append("</ul>");
        html(ex, 200, fill(page.getString("title"), t), body.toString());
    }

    /** What the client saved through the form, as a list. */
    String saved(Target t, String formName) throws JSONException {
        JSONObject saved = t.client == null ? null : t.client.optJSONObject(FORMS);
        Object value = saved == null ? null : saved.opt(formName);
        if (value == null) {
            return "<p class=\"saved\" data-form=\"" + formName + "\">Nothing saved yet.</p>\n";
        }
        JSONArray entries = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
        StringBuilder out = new StringBuilder("<ul class=\"saved\" data-form=\"" + formName + "\">\n");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            JSONArray fields = forms.getJSONObject(formName).getJSONArray("fields");
            out.append("<li>");
            for (int f = 0; f < fields.length(); f++) {
                String field = fields.getJSONArray(f).getString(0);
                out.append(f > 0 ? ", " : "").append(escape(field)).append(": ").append(escape(entry.optString(field)));
            }
            out.append("</li>\n");
        }
        return out.append("</ul>\n").toString();
    }

    /** One badge for each form the client has filled. */
    String badges(Target t) throws JSONException {
        JSONObject saved = t.client.optJSONObject(FORMS);
        StringBuilder out = new StringBuilder("<ul class=\"badges\">\n");
        for (Iterator<String> keys = saved == null ? null : saved.keys(); keys != null && keys.hasNext(); ) {
            String name = keys.next();
            out.append("<li class=\"badge\">").append(escape(forms.getJSONObject(name).getString("badge"))).append("</li>\n");
        }
        return out.append(saved == null ? "<li>Fill in your forms to earn badges.</li>\n" : "").append("</ul>\n").toString();
    }

    /** The weights the client logged in the app, oldest first. */
    String weights(Target t) throws JSONException {
        JSONArray weights = SyncRoutes.sortedWeights(t.client);
        StringBuilder out = new StringBuilder("<ul class=\"weights\">\n");
        for (int i = 0; i < weights.length(); i++) {
            JSONObject weight = weights.getJSONObject(i);
            out.append("<li>").append(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(weight.getLong("date")))
                    .append(": ").append(escape(weight.optString("weight"))).append(" kg</li>\n");
        }
        return out.append(weights.length() == 0 ? "<li>No weights logged yet.</li>\n" : "").append("</ul>\n").toString();
    }

    String form(Target t, String formName) throws JSONException {
        JSONObject form = forms.getJSONObject(formName);
        JSONObject saved = t.client.optJSONObject(FORMS);
        JSONObject last = saved == null || form.optBoolean("list") ? null : saved.optJSONObject(formName);
        StringBuilder out = new StringBuilder("<form method=\"post\" action=\"" + server.url() + "/save/" + formName + "/"
                + t.clientId + (t.arg.isEmpty() ? "" : "/" + escape(t.arg)) + "\">\n");
        JSONArray fields = form.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONArray field = fields.getJSONArray(i);
            String name = field.getString(0);
            String kind = field.getString(1);
            String value = last == null ? "" : escape(last.optString(name));
            out.append("<label>").append(escape(field.getString(2))).append(' ');
            if (kind.startsWith("select:")) {
                out.append("<select name=\"").append(name).append("\">");
                for (String option : kind.substring(7).split("\\|")) {
                    out.append("<option").append(option.equals(value) ? " selected" : "").append('>')
                            .append(escape(option)).append("</option>");
                }
                out.append("</select>");
            } else if (kind.equals("textarea")) {
                out.append("<textarea name=\"").append(name).append("\">").append(value).append("</textarea>");
            } else {
                out.append("<input type=\"").append(kind).append("\" name=\"").append(name).append("\" value=\"")
                        .append(value).append("\" required>");
            }
            out.append("</label><br>\n");
        }
        return out.append("<button type=\"submit\">").append(escape(form.optString("submit", "Submit")))
                .append("</button>\n</form>\n").toString();
    }

    /** POST /save/{form}/{clientId}[/{arg}]: checks and keeps the fields, then shows the form's next page. */
    public void save(HttpExchange ex) throws IOException, JSONException {
        String[] path = rest(ex.getRequestURI().getPath(), "/save");
        JSONObject form = path.length >= 2 ? forms.optJSONObject(path[0]) : null;
        JSONObject client = path.length >= 2 ? server.client(path[1]) : null;
        if (form == null || client == null) {
            html(ex, 404, "Page not found", "<p>No such form or client.</p>");
            return;
        }
        String session = server.clientIdOf(ex);
        if (!"POST".equals(ex.getRequestMethod()) || (session != null && !session.equals(path[1]))) {
            html(ex, "POST".equals(ex.getRequestMethod()) ? 403 : 405, "Not saved", "<p>This form cannot be sent here.</p>");
            return;
        }
        Map<String, String> p = AppServer.params(ex);
        JSONObject entry = new JSONObject();
        StringBuilder errors = new StringBuilder();
        JSONArray fields = form.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONArray field = fields.getJSONArray(i);
            String value = p.get(field.getString(0)) == null ? "" : p.get(field.getString(0)).trim();
            if (!valid(field.getString(1), value)) {
                errors.append("<li>").append(escape(field.getString(2))).append(" is missing or invalid</li>");
            }
            entry.put(field.getString(0), value);
        }
        if (errors.length() > 0) {
            html(ex, 400, "Please check the form", "<ul class=\"errors\">" + errors + "</ul>");
            return;
        }
        if (path.length > 2) {
            entry.put("arg", path[2]);
        }
        entry.put("savedOn", System.currentTimeMillis());
        synchronized (client) {
            JSONObject saved = client.optJSONObject(FORMS);
            if (saved == null) {
                saved = new JSONObject();
                client.put(FORMS, saved);
            }
            if (form.optBoolean("list")) {
                if (saved.optJSONArray(path[0]) == null) {
                    saved.put(path[0], new JSONArray());
                }
                saved.getJSONArray(path[0]).put(entry);
            } else {
                saved.put(path[0], entry);
            }
        }
        if (path[0].equals("sdcActivity") && path.length > 2) {
            // the challenge day's activity form completes that day's activity, as call 163 does
            ChallengeRoutes.updateActivity(client, (int) OtherRoutes.number(path[2]), "complete", null);
        }
        Target t = new Target(ex, new String[]{path[1], path.length > 2 ? path[2] : ""});
        if (form.has("next")) {
            ex.getResponseHeaders().set("Location", fill(form.getString("next"), t));
            AppServer.reply(ex, 303, "text/html; charset=utf-8", "");
        } else {
            html(ex, 200, "Saved", "<p>" + escape(form.getString("badge")) + ": saved.</p>\n<ul class=\"links\"><li><a href=\""
                    + server.url() + "/goBack\">Back to the app</a></li></ul>");
        }
    }

    static boolean valid(String kind, String value) {
        if (value.isEmpty()) {
            return false;
        }
        try {
            if (kind.equals("number")) {
                return Double.parseDouble(value) > 0;
            }
            if (kind.equals("date")) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                format.setLenient(false);
                format.parse(value);
            }
        } catch (NumberFormatException | ParseException e) {
            return false;
        }
        return !kind.startsWith("select:") || ("|" + kind.substring(7) + "|").contains("|" + value + "|");
    }

    /** /certificate/{clientId}.jpeg?courseName=...: the client's certificate of the course. */
    public void certificate(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/certificate/".length());
        JSONObject client = name.endsWith(".jpeg") ? server.client(name.substring(0, name.length() - 5)) : null;
        if (client == null) {
            AppServer.reply(ex, 404, "text/plain", "no certificate");
            return;
        }
        String course = AppServer.params(ex).get("courseName");
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFFF8E1));
        g.fillRect(0, 0, 600, 400);
        g.setColor(new Color(0x2E7D32));
        g.fillRect(0, 0, 600, 40);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString("Certificate of completion", 120, 140);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 22));
        g.drawString(client.optString("NAME"), 120, 210);
        g.drawString(course == null || course.isEmpty() ? "Nutri-Literate" : course, 120, 260);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        AppServer.reply(ex, 200, "image/jpeg", out.toByteArray());
    }
}
