package valmeMex.valmeMex.storage;

public class StorageUtils {
    public static void clearInternalStorage(String appGuid) {
    }
}
