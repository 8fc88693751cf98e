/*
 * Factory backend that builds one AirIdCardTerminals set from the provider's Context and returns
 * that same set from every getTerminals call. releaseTerminals forwards to the set's release.
 * finalize calls releaseTerminals too, so the terminals are released when the factory is
 * collected.
 */
package de.lanbera.airiddriverandroid;

import androidx.annotation.NonNull;

import de.lanbera.airiddriverandroid.logger.LogUtil;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminals;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactorySpi;

public class AirIdTerminalFactory extends TerminalFactorySpi {
    private static final String TAG = "AirIdTerminalFactory";

    @NonNull
    private final AirIdProvider provider;
    @NonNull
    private final AirIdCardTerminals terminals;

    public AirIdTerminalFactory(@NonNull AirIdProvider provider) {
        this.provider = provider;
        this.terminals = new AirIdCardTerminals(provider.getContext());
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            releaseTerminals();
        } finally {
            try {
                // Errors from super.finalize are logged and swallowed so they don't escape
                // finalization.
                super.finalize();
            } catch (Throwable t) {
                LogUtil.logger.error(TAG, "finalize", "N/A", "N/A", "exception in super.finalize");
            }
        }
    }

    public void releaseTerminals() {
        terminals.release();
    }

    @NonNull
    @Override
    protected CardTerminals getTerminals() {
        return terminals;
    }

}
