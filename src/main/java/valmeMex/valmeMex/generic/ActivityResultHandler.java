/*
 * Called by BaseActivity with the result for the request code it was registered under.
 */
package valmeMex.valmeMex.generic;

import android.content.Intent;

public interface ActivityResultHandler {
    void onActivityResult(int resultCode, Intent data);
}
