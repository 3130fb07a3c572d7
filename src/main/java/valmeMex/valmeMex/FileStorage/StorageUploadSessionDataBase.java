package valmeMex.valmeMex.FileStorage;

public class StorageUploadSessionDataBase {
    public static void clearStorage(String appGuid) {
    }

    public static void printStorage() {
    }
}
