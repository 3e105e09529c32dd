package com.jalvotia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotia.controllers.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Link preview card shown under a chat message. setData loads the page in the background: a link
 * to an image shows the image; a web page shows its title, description and image, taken from its
 * og: meta tags, else from its title tag and description meta tag. The listener is told when the
 * card is filled.
 */
public class Preview extends LinearLayout {

    public interface PreviewListener {
        void onDataReady(Preview preview);
    }

    private static final int MAX_PAGE_BYTES = 256 * 1024;
    private static final int MAX_IMAGE_SIDE = 800;
    private static final Pattern META_PATTERN = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    private static final Pattern TITLE_PATTERN = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public PreviewListener listener;
    public ImageView imageView;
    public TextView titleView;
    public TextView descriptionView;
    public TextView siteView;
    public String url;
    public String title;
    public String description;
    public String imageUrl;

    public Preview(Context context) {
        this(context, null);
    }

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.preview_link_card, this, true);
        imageView = findViewById(R.id.preview_image);
        titleView = findViewById(R.id.preview_title);
        descriptionView = findViewById(R.id.preview_description);
        siteView = findViewById(R.id.preview_site);
    }

    public void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    /**
     * Starts loading url into preview, the card to fill (callers pass the card itself).
     */
    public void setData(String url, Preview preview) {
        preview.url = url;
        preview.siteView.setText(url);
        new LoadPreviewTask(preview).execute(url);
    }

    public static class LoadPreviewTask extends AsyncTask<String, Void, Bitmap> {
        public final Preview preview;
        public String title;
        public String description;
        public String imageUrl;

        public LoadPreviewTask(Preview preview) {
            this.preview = preview;
        }

        @Override
        public Bitmap doInBackground(String... args) {
            HttpURLConnection connection = null;
            try {
                URL pageUrl = new URL(args[0]);
                connection = (HttpURLConnection) pageUrl.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setInstanceFollowRedirects(true);
                String contentType = connection.getContentType();
                if (contentType != null && contentType.toLowerCase().startsWith("image/")) {
                    imageUrl = args[0];
                    return decodeImage(readBytes(connection.getInputStream(), Integer.MAX_VALUE));
                }
                String html = new String(readBytes(connection.getInputStream(), MAX_PAGE_BYTES), "UTF-8");
                Map<String, String> meta = readMetaTags(html);
                title = firstOf(meta.get("og:title"), meta.get("twitter:title"), readTitle(html));
                description = firstOf(meta.get("og:description"), meta.get("description"), meta.get("twitter:description"));
                imageUrl = firstOf(meta.get("og:image"), meta.get("twitter:image"));
                if (imageUrl != null) {
                    imageUrl = new URL(connection.getURL(), imageUrl).toString();
                    return loadImage(imageUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            preview.title = title;
            preview.description = description;
            preview.imageUrl = imageUrl;
            showText(preview.titleView, title);
            showText(preview.descriptionView, description);
            if (bitmap != null) {
                preview.imageView.setImageBitmap(bitmap);
                preview.imageView.setVisibility(View.VISIBLE);
            } else {
                preview.imageView.setVisibility(View.GONE);
            }
            if (preview.listener != null) {
                preview.listener.onDataReady(preview);
            }
        }

        private static void showText(TextView textView, String text) {
            if (text != null && !text.isEmpty()) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        private static Bitmap loadImage(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                return decodeImage(readBytes(connection.getInputStream(), Integer.MAX_VALUE));
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Decodes the image at a power-of-two scale that keeps its longer side near MAX_IMAGE_SIDE.
         */
        private static Bitmap decodeImage(byte[] bytes) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int sampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_IMAGE_SIDE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }

        private static byte[] readBytes(InputStream inputStream, int limit) throws IOException {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while (outputStream.size() < limit && (read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
            } finally {
                inputStream.close();
            }
            return outputStream.toByteArray();
        }
    }

    /**
     * Maps each meta tag's property or name (lower case) to its content; the first tag of a name
     * wins.
     */
    private static Map<String, String> readMetaTags(String html) {
        Map<String, String> meta = new HashMap<>();
        Matcher tagMatcher = META_PATTERN.matcher(html);
        while (tagMatcher.find()) {
            String key = null;
            String content = null;
            Matcher attributeMatcher = ATTRIBUTE_PATTERN.matcher(tagMatcher.group());
            while (attributeMatcher.find()) {
                String name = attributeMatcher.group(1).toLowerCase();
                String value = attributeMatcher.group(3) != null ? attributeMatcher.group(3) : attributeMatcher.group(4);
                if ("property".equals(name) || "name".equals(name)) {
                    key = value.trim().toLowerCase();
                } else if ("content".equals(name)) {
                    content = value;
                }
            }
            if (key != null && content != null && !meta.containsKey(key)) {
                meta.put(key, unescape(content));
            }
        }
        return meta;
    }

    private static String readTitle(String html) {
        Matcher matcher = TITLE_PATTERN.matcher(html);
        return matcher.find() ? unescape(matcher.group(1)) : null;
    }

    private static String unescape(String text) {
        return Html.fromHtml(text).toString().trim();
    }

    private static String firstOf(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }
}
