/*
 * Replacement app server: pictures (transformation photos uploaded, listed, served and deleted,
 * the transformation video, chat attachments) and the images it draws itself (share images,
 * certificates, banners) in the colours of images.json. Part of the stub server described in
 * AppServer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

public class PictureRoutes {
    public final AppServer server;

    private PictureRoutes(AppServer server) {
        this.server = server;
    }

    public static void register(AppServer server) {
        PictureRoutes routes = new PictureRoutes(server);
        server.serve("/m/transformationPics", routes::transformationPics);
        server.serve("/m/transformationPics/delete", routes::deletePic);
        server.serve("/m/transformationPic/", ex -> routes.serveFile(ex, "/m/transformationPic/", "transformation/", "image/png"));
        server.serve("/m/transformationJourney", routes::journey);
        server.serve("/m/chatFile", routes::chatFile);
        server.serve("/m/chatFiles/", ex -> routes.serveFile(ex, "/m/chatFiles/", "chat/", "application/octet-stream"));
        server.serve("/m/shareImage/", routes::shareImage);
        server.serve("/m/image/", routes::image);
    }

    static JSONObject images() throws JSONException {
        return new JSONObject(AppServer.data("images.json"));
    }

    /** A 600x400 PNG filled with the colour, the lines written on it. */
    static byte[] png(String colour, String textColour, String... lines) throws IOException {
        BufferedImage image = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, 600, 400);
        try {
            g.setColor(Color.decode(textColour));
            g.setFont(g.getFont().deriveFont(28f));
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], 30, 80 + i * 50);
            }
        } catch (Throwable e) {
            // no font on this machine: the picture stays without its text
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The client's pictures by date. */
    TreeMap<String, byte[]> picsOf(String clientId) {
        TreeMap<String, byte[]> pics = new TreeMap<>();
        String prefix = "transformation/" + clientId + "/";
        for (Map.Entry<String, byte[]> e : server.files.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                pics.put(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        return pics;
    }

    /** POST keeps the body as the picture of for_date; GET lists the client's pictures. */
    public void transformationPics(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        String clientId = client.getString("CLIENT_ID");
        if ("POST".equals(ex.getRequestMethod())) {
            String date = AppServer.params(ex).get("for_date");
            byte[] bytes = AppServer.bytes(ex);
            if (date == null || !date.matches("[A-Za-z0-9_-]+") || bytes.length == 0) {
                AppServer.reply(ex, 400, "application/json", ProfileRoutes.status("failure").toString());
                return;
            }
            server.files.put("transformation/" + clientId + "/" + date, bytes);
            AppServer.json(ex, ProfileRoutes.status("success").put("for_date", date));
            return;
        }
        JSONArray list = new JSONArray();
        for (String date : picsOf(clientId).keySet()) {
            list.put(new JSONObject().put("for_date", date)
                    .put("pic_url", server.url() + "/m/transformationPic/" + clientId + "/" + date + ".png"));
        }
        AppServer.json(ex, list);
    }

    public void deletePic(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        String date = AppServer.params(ex).get("for_date");
        boolean removed = server.files.remove("transformation/" + client.getString("CLIENT_ID") + "/" + date) != null;
        AppServer.json(ex, ProfileRoutes.status(removed ? "success" : "failure").put("for_date", date));
    }

    /** Serves a kept file: the path after prefix, less its extension for pictures, names it. */
    public void serveFile(HttpExchange ex, String prefix, String kind, String type) throws IOException {
        String name = ex.getRequestURI().getPath().substring(prefix.length());
        byte[] bytes = server.files.get(kind + (kind.equals("chat/") ? name : name.replaceAll("\\.png$", "")));
        if (bytes == null) {
            AppServer.reply(ex, 404, "text/plain", "not found");
        } else {
            AppServer.reply(ex, 200, type, bytes);
        }
    }

    /** The video is made from two pictures or more. */
    public void journey(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        TreeMap<String, byte[]> pics = picsOf(client.getString("CLIENT_ID"));
        if (pics.size() < 2) {
            AppServer.json(ex, ProfileRoutes.status("failure").put("message", "Upload at least two pictures"));
            return;
        }
        AppServer.json(ex, ProfileRoutes.status("success").put("url", server.url() + "/m/transformationVideo/"
                + client.getString("CLIENT_ID") + "-" + pics.firstKey() + "-" + pics.lastKey() + ".mp4"));
    }

    public void chatFile(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        String name = AppServer.params(ex).get("fileName");
        byte[] bytes = AppServer.bytes(ex);
        if (name == null || !name.matches("[A-Za-z0-9_.-]+") || bytes.length == 0) {
            AppServer.reply(ex, 400, "application/json", ProfileRoutes.status("failure").toString());
            return;
        }
        String path = client.getString("CLIENT_ID") + "/" + name;
        server.files.put("chat/" + path, bytes);
        AppServer.json(ex, ProfileRoutes.status("success").put("file_url", server.url() + "/m/chatFiles/" + path));
    }

    /** /m/shareImage/exercise, /positive and /stopMedicine, drawn for the request. */
    public void shareImage(HttpExchange ex) throws IOException, JSONException {
        String kind = ex.getRequestURI().getPath().substring("/m/shareImage/".length());
        Map<String, String> p = AppServer.params(ex);
        JSONObject images = images();
        String colour = images.optString(String.valueOf(p.get("gender")), images.getString("default"));
        String text = images.getString("text");
        byte[] png;
        if ("exercise".equals(kind)) {
            String type = p.get("exercise_type");
            String duration = p.get("exercise_duration");
            if (type == null || duration == null || !duration.matches("[0-9]+")) {
                AppServer.reply(ex, 400, "text/plain", "exercise_type and exercise_duration needed");
                return;
            }
            png = png(colour, text, "I did " + duration + " minutes of", type.replace('-', ' ') + " today!");
        } else if ("positive".equals(kind)) {
            JSONArray quotes = images.getJSONArray("positive");
            png = png(colour, text, "Positive of the day",
                    quotes.getString((int) (System.currentTimeMillis() / SyncRoutes.DAY % quotes.length())));
        } else if ("stopMedicine".equals(kind)) {
            png = png(colour, text, images.getString("stop_medicine"));
        } else {
            AppServer.reply(ex, 404, "text/plain", "not found");
            return;
        }
        AppServer.reply(ex, 200, "image/png", png);
    }

    /** A plain picture for the images the content names (banners, certificates, thumbnails). */
    public void image(HttpExchange ex) throws IOException, JSONException {
        String name = ex.getRequestURI().getPath().substring("/m/image/".length()).replaceAll("\\.png$", "");
        JSONObject images = images();
        AppServer.reply(ex, 200, "image/png", png(images.getString("default"), images.getString("text"), name));
    }
}
