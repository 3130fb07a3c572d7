/*
 * Stand-in for Firebase Storage: a reference is a file in the stand-in's folder; uploads copy local files there,
 * custom metadata goes next to the file (<name>.metadata), and the download URL is the file's file: URL.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {

    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /**
     * @param uri a file: uri
     */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        try {
            file.getParentFile().mkdirs();
            Files.copy(new File(uri.getPath()).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            metadata.store(new File(file.getPath() + ".metadata"));
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    public Task<Uri> getDownloadUrl() {
        if (!file.isFile()) {
            return Tasks.forException(new FileNotFoundException("nothing stored at " + file));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }
}
