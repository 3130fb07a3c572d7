/*
 * Stand-in for Firebase Storage (not served by Maven Central): the bucket is a folder on this machine,
 * the system property firebase.storage.dir or else firebase-storage in the temporary folder.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            String tmp = System.getProperty("java.io.tmpdir");
            instance = new FirebaseStorage(new File(System.getProperty("firebase.storage.dir", tmp + "/firebase-storage")));
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(root);
    }
}
