package valmeMex.valmeMex.storage;

public class VideoStorage {
    public static void saveVideoToInternalStorage(String filePath, String appGuid) {
    }
}
