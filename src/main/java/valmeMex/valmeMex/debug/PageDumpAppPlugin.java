package valmeMex.valmeMex.debug;

public class PageDumpAppPlugin {

    private static final PageDumpAppPlugin INSTANCE = new PageDumpAppPlugin();

    public static PageDumpAppPlugin getInstance() {
        return INSTANCE;
    }

    public void setOnReloadCommandListener(OnReloadCommandListener listener) {
    }

    public interface OnReloadCommandListener {
        void onReloadCommand();
    }
}
