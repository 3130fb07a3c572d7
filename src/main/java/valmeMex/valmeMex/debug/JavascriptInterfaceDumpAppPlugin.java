/*
 * A Stetho dumpapp plugin named js: its arguments are joined with spaces and handed to the
 * JavascriptExecutor that a page registered through initializeInterface. The singleton holds one
 * executor in a volatile field, which the page sets when ready and releases when destroyed. dump
 * fails while no executor is set.
 */
package valmeMex.valmeMex.debug;

import android.text.TextUtils;

import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumpUsageException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.util.List;

/**
 * dumpapp plugin that runs a script in the page: {@code dumpapp js <javascript>}.
 */
public class JavascriptInterfaceDumpAppPlugin implements DumperPlugin {

    private static final String NAME = "js";

    private static final JavascriptInterfaceDumpAppPlugin INSTANCE = new JavascriptInterfaceDumpAppPlugin();

    private volatile JavascriptExecutor executor;

    public static JavascriptInterfaceDumpAppPlugin getInstance() {
        return INSTANCE;
    }

    public void initializeInterface(JavascriptExecutor executor) {
        this.executor = executor;
    }

    /** Forgets the executor if it is still the one set, so a destroyed page is not kept. */
    public void releaseInterface(JavascriptExecutor executor) {
        // Comparing identity stops an old page's late release from clearing a newer page's
        // executor when the new page initialized first.
        if (this.executor == executor) {
            this.executor = null;
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void dump(DumperContext dumpContext) throws DumpException {
        List<String> args = dumpContext.getArgsAsList();
        if (args.isEmpty()) {
            throw new DumpUsageException("Usage: dumpapp " + NAME + " <javascript>");
        }
        // Read once into a local, so a concurrent release cannot null it between the check and the
        // call.
        JavascriptExecutor executor = this.executor;
        if (executor == null) {
            throw new DumpException("No page is open");
        }
        // For example, the arguments var and x=1 are sent as "var x=1".
        String javascript = TextUtils.join(" ", args);
        executor.execute(javascript);
        dumpContext.getStdout().println("Sent to the page: " + javascript);
    }

    public interface JavascriptExecutor {
        void execute(String javascript);
    }
}
