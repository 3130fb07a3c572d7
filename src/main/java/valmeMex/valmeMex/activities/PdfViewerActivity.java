/*
 * Reads pdf_url, extra_auth_cookie and appLongName from the starting intent and downloads the PDF
 * on a pool thread into a temp file in the cache. Each page is rendered to a bitmap as wide as the
 * screen, and the bitmaps are added as image views on the UI thread. Any I/O or runtime failure is
 * logged, shows a toast and finishes the activity.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.helpers.Toaster;

/**
 * Fetches a PDF with the user's auth cookie and shows its pages one under the other.
 */
public class PdfViewerActivity extends Activity {

    /**
     * The container from the layout; pages are appended to it in page order.
     */
    private LinearLayout pagesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        pagesView = findViewById(R.id.pdf_pages);
        setTitle(getIntent().getStringExtra("appLongName"));

        final String url = getIntent().getStringExtra("pdf_url");
        final String cookie = getIntent().getStringExtra("extra_auth_cookie");
        // The screen width is read on the UI thread before the background work starts, so each
        // bitmap fills the width.
        final int width = getResources().getDisplayMetrics().widthPixels;
        ThreadPoolManager.execute(() -> {
            try {
                List<Bitmap> pages = renderPages(download(url, cookie), width);
                // Views may only be changed on the UI thread, so the bitmaps are handed back
                // through runOnUiThread.
                runOnUiThread(() -> showPages(pages));
            } catch (IOException | RuntimeException e) {
                Logger.logDebugException("failed to show pdf: " + url, e);
                Toaster.displayToast("Could not open the PDF");
                runOnUiThread(this::finish);
            }
        });
    }

    private File download(String url, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Without a cookie, the request is sent with no Cookie header.
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        try (InputStream in = connection.getInputStream()) {
            File file = File.createTempFile("document", ".pdf", getCacheDir());
            FileUtils.copyInputStreamToFile(in, file);
            return file;
        } finally {
            // The finally block disconnects even when opening the stream or copying fails.
            connection.disconnect();
        }
    }

    private static List<Bitmap> renderPages(File file, int width) throws IOException {
        List<Bitmap> pages = new ArrayList<>();
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // The height keeps the page's aspect ratio: a 612x792 page at width 1080 gives
                    // 1080*792/612 = 1397 after integer division.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // Filled with white first, because the page renders onto the bitmap's existing
                    // pixels, which are transparent when new.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    pages.add(bitmap);
                }
            }
        } finally {
            // The temp file is deleted in finally whether rendering succeeds or not; from then on
            // all pages are held in memory as bitmaps.
            file.delete();
        }
        return pages;
    }

    private void showPages(List<Bitmap> pages) {
        for (Bitmap page : pages) {
            ImageView pageView = new ImageView(this);
            pageView.setAdjustViewBounds(true);
            pageView.setImageBitmap(page);
            pagesView.addView(pageView);
        }
    }
}
