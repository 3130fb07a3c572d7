/*
 * A Stetho dumpapp plugin named page that accepts exactly one argument, reload, and passes it on
 * to the OnReloadCommandListener a page set. The listener sits in a volatile singleton field that
 * the page sets and removes. dump fails with a usage error for any other argument list, and with a
 * DumpException when no listener is set.
 */
package valmeMex.valmeMex.debug;

import com.facebook.stetho.dumpapp.DumpException;
import com.facebook.stetho.dumpapp.DumpUsageException;
import com.facebook.stetho.dumpapp.DumperContext;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.util.List;

/**
 * dumpapp plugin for the page: {@code dumpapp page reload} reloads it.
 */
public class PageDumpAppPlugin implements DumperPlugin {

    private static final String NAME = "page";

    private static final String RELOAD_COMMAND = "reload";

    private static final PageDumpAppPlugin INSTANCE = new PageDumpAppPlugin();

    private volatile OnReloadCommandListener listener;

    public static PageDumpAppPlugin getInstance() {
        return INSTANCE;
    }

    public void setOnReloadCommandListener(OnReloadCommandListener listener) {
        this.listener = listener;
    }

    /** Forgets the listener if it is still the one set, so a destroyed page is not kept. */
    public void removeOnReloadCommandListener(OnReloadCommandListener listener) {
        // The identity check means a late removal by an old page leaves a newer page's listener in
        // place.
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void dump(DumperContext dumpContext) throws DumpException {
        List<String> args = dumpContext.getArgsAsList();
        // For example, "page" alone or "page reload now" both fail with the usage message.
        if (args.size() != 1 || !RELOAD_COMMAND.equals(args.get(0))) {
            throw new DumpUsageException("Usage: dumpapp " + NAME + " " + RELOAD_COMMAND);
        }
        // A local copy, so a concurrent removal cannot null it between the check and the call.
        OnReloadCommandListener listener = this.listener;
        if (listener == null) {
            throw new DumpException("No page is open");
        }
        listener.onReloadCommand();
        dumpContext.getStdout().println("Reloading the page");
    }

    public interface OnReloadCommandListener {
        void onReloadCommand();
    }
}
