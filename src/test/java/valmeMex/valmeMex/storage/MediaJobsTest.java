/*
 * Robolectric tests that drive the activity's JeeneeAndroid JavaScript bridge the way the page
 * would: taking and choosing photos and videos, choosing files, reading base64 content, getting
 * storage URLs and clearing storage. Each test gets a fresh activity whose bridge has already had
 * onJavaScriptLoaded called. A typical step passes the bridge a callback template with {0},
 * answers the activity or dialog the bridge opened, and then reads the script the bridge
 * evaluated. Permissions, dialogs, activity results and camera output are all simulated through
 * Robolectric shadows.
 */
package valmeMex.valmeMex.storage;

import static android.Manifest.permission.*;
import static android.app.Activity.*;
import static android.graphics.Bitmap.CompressFormat.*;
import static android.os.Looper.getMainLooper;
import static org.apache.commons.io.FileUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import valmeMex.valmeMex.R;
import valmeMex.valmeMex.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    /**
     * App id the tests expect the bridge to use: stored(), StorageUtils folders and upload paths
     * are all looked up under it.
     */
    final String G = "YOUR_APPSHEET_APP_GUID";
    MainActivity a;
    ShadowActivity sa;
    ShadowWebView web;
    Object bridge;

    @Before
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so the web view and its
        // bridge exist before findViewById.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        sa = shadowOf(a);
        web = shadowOf((WebView) a.findViewById(R.id.appsheet_webview));
        bridge = web.getJavascriptInterface("JeeneeAndroid");
        js("onJavaScriptLoaded");
    }

    /**
     * Calls the first declared bridge method with this name and argument count, even if it is not
     * public, and returns its result. Exceptions thrown by the bridge arrive wrapped in
     * InvocationTargetException.
     */
    Object js(String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    String lastJs() {
        // Idling the main looper first runs any evaluateJavascript the bridge posted; only the
        // last evaluated script is returned.
        shadowOf(getMainLooper()).idle();
        return web.getLastEvaluatedJavascript();
    }

    /**
     * Takes the next activity started for result off the shadow's queue, checks its action and
     * delivers the result. The request is returned so callers can read its extras, such as
     * EXTRA_OUTPUT.
     */
    Intent answer(String action, int result, Intent data) {
        Intent request = sa.getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        sa.receiveResult(request, result, data);
        return request;
    }

    File file(String name, byte[] bytes) throws Exception {
        File f = new File(a.getCacheDir(), name);
        writeByteArrayToFile(f, bytes);
        return f;
    }

    /**
     * Blank bitmap half as tall as wide, compressed at quality 90; image(1200, JPEG) gives a
     * 1200x600 JPEG.
     */
    static byte[] image(int width, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    ShadowAlertDialog dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    void grant(String... permissions) {
        shadowOf(a.getApplication()).grantPermissions(permissions);
    }

    /**
     * Where PhotoStorage keeps the media saved for this token under app G.
     */
    File stored(String token) {
        return PhotoStorage.getInstance(a).getPhotoFile(a, token, G);
    }

    // the download URL, once uploaded
    String url(String token) throws Exception {
        // Polls up to 300 times, 10 ms apart (about 3 s), with template {0}, so the script is the
        // bare URL; anything under 6 characters counts as not ready. If it never arrives, the last
        // short script is returned (clearStorageAndPrintUploads expects "").
        js("setStorageAuth", "auth");
        String script = "";
        for (int i = 0; i < 300 && script.length() < 6; i++, Thread.sleep(10)) {
            js("getFileStorageUrl", token, "{0}");
            script = lastJs();
        }
        // Auth is revoked afterwards, so later calls without it still get missing_auth_token.
        js("revokeStorageAuth");
        return script;
    }

    String pickFromGallery(String method, File picked) throws Exception {
        // Granting first keeps the picker from asking for permission.
        grant(READ_EXTERNAL_STORAGE, ACCESS_MEDIA_LOCATION);
        js("setGalleryEnabledForImagePicker", true);
        js(method, "p({0})");
        // With the gallery enabled the bridge shows a choice dialog; item 1 must be the gallery,
        // since answer then expects ACTION_PICK.
        dialog().clickOnItem(1);
        answer(Intent.ACTION_PICK, RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // returnPhoto hands back the token of the picked media once; base64OfFileOrPhoto shows a
        // second call gives null.
        return (String) js("returnPhoto");
    }

    String fromCamera(String method, byte[] media) throws Exception {
        grant(CAMERA);
        js(method, "p({0})");
        Intent camera = sa.getNextStartedActivityForResult().intent;
        // The camera writes to the EXTRA_OUTPUT uri, so the media is supplied there and the result
        // carries no data intent.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(
                camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), () -> new ByteArrayInputStream(media));
        sa.receiveResult(camera, RESULT_OK, null);
        return (String) js("returnPhoto");
    }

    String choosePhoto() throws Exception {
        return pickFromGallery("takePhoto", file("a.png", image(900, PNG)));
    }

    @Test
    public void takePhoto() throws Exception {
        js("takePhoto", "p({0})");
        var request = sa.getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED, so the bridge should show its permission dialog.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertEquals(a.getString(R.string.permission_not_granted_dialog_title), dialog().getTitle());

        String token = fromCamera("takePhoto", image(1200, JPEG));
        assertEquals("p('" + token + "')", lastJs());
        // The 1200-wide JPEG is stored 600 wide; the 900-wide PNG in choosePhoto also ends up 600
        // wide.
        assertEquals(600, BitmapFactory.decodeFile(stored(token).getPath()).getWidth());
        assertTrue(url(token).contains(G + "/" + token + "/"));

        js("takePhoto", "p({0})");
        Uri output = answer(MediaStore.ACTION_IMAGE_CAPTURE, RESULT_CANCELED, null).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Idles the looper so the toast posted for the cancelled capture is shown before it is
        // read.
        lastJs();
        assertEquals("Failed to save image", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(a.getContentResolver()).getDeletedUris().contains(output));
    }

    @Test
    public void choosePhotoFromGallery() throws Exception {
        String token = choosePhoto();
        assertEquals("p('" + token + "')", lastJs());
        assertEquals(600, BitmapFactory.decodeFile(stored(token).getPath()).getWidth());
        assertTrue(url(token).startsWith("file:"));
    }

    @Test
    public void takeAndChooseVideo() throws Exception {
        byte[] video = new byte[40000];
        String token = fromCamera("takeVideo", video);
        assertEquals("p('" + token + "')", lastJs());
        // Video bytes are stored exactly as received.
        assertArrayEquals(video, readFileToByteArray(stored(token)));
        assertTrue(url(token).startsWith("file:"));

        File tooLong = file("long.mp4", video);
        ShadowMediaMetadataRetriever.addMetadata(tooLong.getPath(), 9 /* duration */, "12000");
        assertNull(pickFromGallery("takeVideo", tooLong));
        // The 12000 ms duration is logged as 12, beside the 40000-byte size.
        assertEquals("JeeneeBrowserAPI.log.videoTaken(true, 12, 40000, true)", lastJs());
        assertEquals(a.getString(R.string.video_too_long_dialog_title), dialog().getTitle());
        // A rejected video leaves no internal copy.
        assertFalse(StorageUtils.getInternalFile(G, tooLong.getPath()).exists());
    }

    @Test
    public void chooseFile() throws Exception {
        js("chooseFile", "f('{0}','{1}')");
        // A result with no data intent must produce the error toast.
        answer(Intent.ACTION_GET_CONTENT, RESULT_OK, null);
        lastJs();
        assertEquals("Error while choosing file", ShadowToast.getTextOfLatestToast());

        js("chooseFile", "f('{0}','{1}')");
        answer(Intent.ACTION_GET_CONTENT, RESULT_OK, new Intent().setData(Uri.fromFile(file("it's.txt", "hi".getBytes()))));
        String script = lastJs();
        // The file id is a 36-character UUID, and the quote in "it's.txt" reaches the callback
        // escaped as \'.
        assertTrue(script.matches("f\\('[-0-9a-f]{36}','it\\\\'s.txt'\\)"));
        // "f('" is 3 characters, so characters 3 to 39 are the UUID.
        String url = url(script.substring(3, 39));
        // Waits for the background save before reading the copy in the app folder.
        FileStorage.waitForSavingToFinish();
        assertEquals("hi", readFileToString(new File(StorageUtils.getAppFolder(G), "it's.txt")));
        assertEquals("hi", readFileToString(new File(URI.create(url))));
    }

    @Test
    public void base64OfFileOrPhoto() throws Exception {
        js("chooseFile", "{0}");
        answer(Intent.ACTION_GET_CONTENT, RESULT_OK, new Intent().setData(Uri.fromFile(file("b.txt", "hi".getBytes()))));
        // Template {0} makes the script the bare file id; "hi" in base64 is "aGk=".
        assertEquals("aGk=", js("getBase64Photo", lastJs()));

        String token = choosePhoto();
        assertNull(js("returnPhoto"));
        byte[] photo = Base64.decode((String) js("getBase64Photo", token), 0);
        assertEquals(600, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
        // An unknown token gives an empty string, not null.
        assertEquals("", js("getBase64Photo", "unknown"));
    }

    @Test
    public void downloadUrlNeedsStorageAuth() throws Exception {
        String token = choosePhoto();
        // Without setStorageAuth the callback gets missing_auth_token instead of a URL.
        js("getFileStorageUrl", token, "u('{0}')");
        assertEquals("u('missing_auth_token')", lastJs());
        File uploaded = new File(URI.create(url(token)));
        assertTrue(contentEquals(stored(token), uploaded));
        // The upload carries custom metadata hasAutoUpdates=false, written beside it as a
        // .metadata file.
        assertTrue(readFileToString(new File(uploaded + ".metadata")).contains("hasAutoUpdates=false"));
        js("getFileStorageUrl", token, "u('{0}')");
        assertEquals("u('missing_auth_token')", lastJs());
    }

    @Test
    public void clearStorageAndPrintUploads() throws Exception {
        String token = choosePhoto();
        url(token);
        js("printUrlStorage");
        // printUrlStorage logs one line per upload, starting with the token and then the app id.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(token + " | " + G)));
        js("clearPhotoStorageForCurrentApp");
        assertEquals("", js("getBase64Photo", token));
        assertEquals("", url(token));
    }
}
