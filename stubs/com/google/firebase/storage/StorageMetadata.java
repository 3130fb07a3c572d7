/*
 * Stand-in for Firebase Storage: custom metadata, stored next to the uploaded file as a properties file.
 */
package com.google.firebase.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class StorageMetadata {

    private final Properties customMetadata = new Properties();

    /**
     * Writes custom metadata to a local properties file; real Firebase keeps metadata server-side,
     * with no such method.
     */
    void store(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            customMetadata.store(out, null);
        }
    }

    public static class Builder {

        private final StorageMetadata metadata = new StorageMetadata();

        public Builder setCustomMetadata(String key, String value) {
            metadata.customMetadata.setProperty(key, value);
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
