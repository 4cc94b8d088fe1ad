/*
 * Fetches a website's title and icon off the main thread. doInBackground normalizes the url,
 * downloads and parses the page for its title and an icon url, then downloads that icon into
 * temp/icon.png and decodes it into a rounded bitmap. If any step fails, a generated 48dp fallback
 * icon is used instead. onPostExecute passes the listener the title (empty when the page could not
 * be read), the normalized url and the icon.
 */
package com.veltazo.wheellauncher.job;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.veltazo.wheellauncher.helpers.DensityUtils;
import com.veltazo.wheellauncher.helpers.IconRenderer;
import com.veltazo.wheellauncher.helpers.UrlNormalizer;
import com.veltazo.wheellauncher.web.HtmlSanitizer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;

public class IconFetchTask extends AsyncTask<Void, Void, Void> {

    /**
     * Subfolder of the app's files directory, created in the constructor; every task writes the
     * same icon.png in it.
     */
    private final File cacheDir;
    private String url;
    private UserAgentHolder userAgentHolder = new UserAgentHolder();
    private OkHttpClient client = new OkHttpClient();
    /**
     * Appended to urls ending in "/" to form the base for resolving relative links; the request
     * itself still goes to the url as given.
     */
    private String defaultPage = "index.html";
    /**
     * Set by parseHtml; stays empty when the page fails to load, and in that case no icon download
     * is attempted.
     */
    private String iconUrl = "";
    private String title = "";

    private WeakReference<Context> contextRef;
    private Bitmap icon;
    private IconFetchListener listener;

    public IconFetchTask(Context context, String url, IconFetchListener listener) {
        super();
        this.url = url;
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        cacheDir = new File(context.getFilesDir(), "temp");
        cacheDir.mkdirs();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        url = UrlNormalizer.normalize(url);
        resolveIcon();
        return null;
    }

    /**
     * Returns false on a network error or an IllegalStateException, leaving title and iconUrl
     * unchanged. For example, relative links on a page at x/ resolve against x/index.html.
     */
    private boolean loadPage(String url) {
        String baseUri = url;
        if (baseUri.endsWith("/")) {
            baseUri = url + defaultPage;
        }
        try {
            String body = fetchBody(url);
            title = parseHtml(body, baseUri);
            return true;
        } catch (IOException | java.lang.IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Blocking request, run only from doInBackground; try-with-resources closes the response after
     * the body string has been read.
     */
    private String fetchBody(String uri) throws IOException {
        Request.Builder builder = new Request.Builder();
        builder.url(uri);
        builder.addHeader("User-Agent", userAgentHolder.getUserAgent());
        builder.tag("TAG");
        Request request = builder.build();
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }

    /**
     * Sets iconUrl from the parsed document, with relative links resolved against baseUri, and
     * returns the page title.
     */
    private String parseHtml(String body, String baseUri) {
        Document document = Jsoup.parse(body, baseUri);
        document.outputSettings().escapeMode(Entities.EscapeMode.extended);
        iconUrl = HtmlSanitizer.getInstance().getIconUrl(document);
        return document.title();
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            listener.onIconFetched(title, url, icon);
        }
        super.onPostExecute(result);
    }

    /**
     * The fallback is 48dp converted to pixels for this device. It also covers the case where
     * downloadIcon returns null because nothing could be decoded.
     */
    private void resolveIcon() {
        boolean isParsed = loadPage(url);
        if (isParsed) {
            icon = downloadIcon(iconUrl);
        }
        // try default
        if (icon == null) {
            int size = (int) DensityUtils.dpToPx(48, contextRef.get());
            icon = IconRenderer.createLocaleIcon(contextRef.get(), size);
        }
    }

    /**
     * Saves the download to temp/icon.png, overwriting any earlier file (deleted when the download
     * fails), then decodes it from there. Returns null when decoding fails, so resolveIcon
     * supplies the fallback.
     */
    public Bitmap downloadIcon(String url) {
        File file = new File(cacheDir, "icon.png");
        Request.Builder builder = new Request.Builder();

        try {
            // An invalid icon url throws here and takes the fallback like a failed download.
            builder.url(url);
            builder.addHeader("User-Agent", userAgentHolder.getUserAgent());
            builder.tag("TAG");
            Request request = builder.build();
            try (Response response = client.newCall(request).execute();
                 InputStream input = response.body().byteStream();
                 FileOutputStream output = new FileOutputStream(file)) {

                // Copies the body in 32 KB chunks until read returns -1 at the end of the stream.
                byte data[] = new byte[32 * 1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
            }

        } catch (IllegalArgumentException | IOException e) {
            e.printStackTrace();
            // A failed download must not leave an earlier site's icon to be decoded below.
            file.delete();
        }

        int size = (int) DensityUtils.dpToPx(48, contextRef.get());

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(file.getPath());
            // A successfully decoded icon is scaled and rounded to 48dp in pixels.
            if (bitmap != null)
                return IconRenderer.createRoundedIcon(contextRef.get(), bitmap, size);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // decoding failed
        bitmap = IconRenderer.createLocaleIcon(contextRef.get(), size);
        return null;
    }

    /**
     * Supplies the User-Agent header for both the page and the icon request; its value is fixed
     * when the holder is created.
     */
    private class UserAgentHolder {
        private String userAgent = " ";

        UserAgentHolder() {
        }

        public String getUserAgent() {
            return userAgent;
        }
    }
}
