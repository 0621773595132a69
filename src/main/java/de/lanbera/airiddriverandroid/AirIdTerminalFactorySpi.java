/*
 * Holds one AirIdCardTerminals set, built from the provider's context when this factory is
 * constructed and returned unchanged by getTerminals. The terminals are released by an explicit
 * releaseTerminals call, or otherwise when the object is finalized.
 */
package de.lanbera.airiddriverandroid;

import android.util.Log;

import de.lanbera.airiddriverandroid.smartcardio.CardTerminals;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactorySpi;

public class AirIdTerminalFactorySpi extends TerminalFactorySpi {
	private final AirIdProvider source;
	private final AirIdCardTerminals terminals;

	public AirIdTerminalFactorySpi(final AirIdProvider source) {
		this.source = source;
		this.terminals = new AirIdCardTerminals(this.source.getContext());
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			// Terminals are released before super.finalize runs; a throw from the superclass
			// finalizer is only logged.
			this.releaseTerminals();
		} finally {
			try {
				super.finalize();
			} catch (final Throwable ex) {
				Log.e("AirIdTerminalFactorySpi", "exception in super.finalize");
			}
		}
	}

	public void releaseTerminals() {
		this.terminals.releaseAll();
	}

	@Override
	protected CardTerminals getTerminals() {
		return this.terminals;
	}
}
