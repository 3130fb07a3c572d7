/*
 * Reads an app asset as UTF-8 text. On any I/O error it logs and returns an empty string, so
 * callers cannot tell an unreadable asset from an empty one.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class AssetHelper {

    /**
     * @return the text of the asset, or "" when it can't be read
     */
    public static String getAsset(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.logDebugException("failed to read asset " + fileName, e);
            return "";
        }
    }
}
