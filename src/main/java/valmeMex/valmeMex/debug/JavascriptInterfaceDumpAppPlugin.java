package valmeMex.valmeMex.debug;

public class JavascriptInterfaceDumpAppPlugin {

    private static final JavascriptInterfaceDumpAppPlugin INSTANCE = new JavascriptInterfaceDumpAppPlugin();

    public static JavascriptInterfaceDumpAppPlugin getInstance() {
        return INSTANCE;
    }

    public void initializeInterface(JavascriptExecutor executor) {
    }

    public interface JavascriptExecutor {
        void execute(String javascript);
    }
}
