/*
 * Registers a security provider named "AirID", version 1.0, with info "airid", and keeps an
 * Android Context for callers that need one.
 */
package de.lanbera.airiddriverandroid;

import android.content.Context;

import java.security.Provider;

public class AirIdProvider extends Provider {
    private final Context context;

    public AirIdProvider(Context context) {
        super("AirID", 1.0D, "airid");
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
