package valmeMex.valmeMex.storage;

import static android.Manifest.permission.*;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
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

import org.apache.commons.io.FileUtils;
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
    static final String G = "YOUR_APPSHEET_APP_GUID";
    MainActivity a;
    ShadowActivity sa;
    ShadowWebView web;
    Object bridge;

    @Before
    public void start() throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        sa = shadowOf(a);
        web = shadowOf((WebView) a.findViewById(R.id.appsheet_webview));
        bridge = web.getJavascriptInterface("JeeneeAndroid");
        js("onJavaScriptLoaded");
    }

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
        shadowOf(getMainLooper()).idle();
        return web.getLastEvaluatedJavascript();
    }

    Intent answer(String action, int result, Intent data) {
        Intent request = sa.getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        sa.receiveResult(request, result, data);
        return request;
    }

    File file(String name, byte[] bytes) throws Exception {
        File f = new File(a.getCacheDir(), name);
        FileUtils.writeByteArrayToFile(f, bytes);
        return f;
    }

    static byte[] image(int width, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    File stored(String token) {
        return PhotoStorage.getInstance(a).getPhotoFile(a, token, G);
    }

    /** Waits for the token's upload; its download URL. */
    String url(String token) throws Exception {
        js("setStorageAuth", "auth");
        String script = "";
        for (int i = 0; i < 300 && script.length() < 6; i++, Thread.sleep(10)) {
            js("getFileStorageUrl", token, "{0}");
            script = lastJs();
        }
        js("revokeStorageAuth");
        return script;
    }

    String pickFromGallery(String bridgeMethod, File picked) throws Exception {
        shadowOf(a.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, ACCESS_MEDIA_LOCATION);
        js("setGalleryEnabledForImagePicker", true);
        js(bridgeMethod, "p({0})");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        answer(Intent.ACTION_PICK, RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        return (String) js("returnPhoto");
    }

    String choosePhoto() throws Exception {
        return pickFromGallery("takePhoto", file("a.png", image(900, Bitmap.CompressFormat.PNG)));
    }

    @Test
    public void takePhoto() throws Exception {
        js("takePhoto", "p({0})");
        ShadowActivity.PermissionsRequest request = sa.getLastRequestedPermission();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertEquals(a.getString(R.string.permission_not_granted_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        shadowOf(a.getApplication()).grantPermissions(CAMERA);
        js("takePhoto", "p({0})");
        Intent camera = sa.getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] jpeg = image(1200, Bitmap.CompressFormat.JPEG);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(jpeg));
        sa.receiveResult(camera, RESULT_OK, null);
        String token = (String) js("returnPhoto");
        assertEquals("p('" + token + "')", lastJs());
        assertEquals(600, BitmapFactory.decodeFile(stored(token).getPath()).getWidth());
        assertTrue(url(token).contains(G + "/" + token + "/"));

        js("takePhoto", "p({0})");
        output = answer(MediaStore.ACTION_IMAGE_CAPTURE, RESULT_CANCELED, null).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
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
}
