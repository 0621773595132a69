/*
 * Base for scanners that each run one search strategy and report to a ScanListener. start asks the
 * subclass to begin via startScanning and, when that reports a running scan, posts finish(false)
 * on the main looper 3000 ms later; stop ends it at once with finish(true). create chains
 * strategies so the scanner it returns is built last and runs first, and on finishing starts the
 * one built before it. Found devices always travel down the chain to the first callback.
 */
package de.lanbera.airiddriverandroid.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import de.lanbera.airiddriverandroid.c.BluetoothUtil;

public abstract class BluetoothScanner {
	public static enum ScanStrategy {
		Discovery,
		Bounded,
		@Deprecated
		Scan_KitKat,
		Scan_Lollipop;

		/**
		 * Fixed when the class loads: Scan_Lollipop on API level 21 or later, otherwise the
		 * deprecated Scan_KitKat.
		 */
		public final static ScanStrategy preferred = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Scan_Lollipop : Scan_KitKat;
		public final static ScanStrategy defaultStrategy = preferred;
	}

	protected final Context context;
	final BluetoothAdapter adapter;
	protected final ScanListener callback;

	protected BluetoothScanner(final Context context, final ScanListener callback) {
		this.context = context;
		this.adapter = BluetoothUtil.getAdapter(this.context);
		this.callback = callback;
	}

	/**
	 * The timeout fires even if the scan was stopped meanwhile, so finish can run twice; the LE
	 * and discovery scanners ignore the repeat.
	 */
	public void start() {
		if (startScanning()) {
			new Handler(this.context.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					finish(false);
				}
			}, 3000);
		}
	}

	public void stop() {
		finish(true);
	}

	abstract void finish(boolean byUser);

	abstract boolean startScanning();

	/**
	 * No strategies returns null. For (Discovery, Scan_Lollipop) the Lollipop scanner is returned;
	 * when its timeout fires, its listener starts the discovery scanner, whose devices and finish
	 * reach callback.
	 */
	public static BluetoothScanner create(Context context, ScanListener callback, ScanStrategy... strategies) {
		BluetoothScanner scanner = null;

		for (ScanStrategy strategy : strategies) {
			// each further scanner reports to the listener of the previous one
			scanner = scanner == null
				? createScanner(context, callback, strategy)
				: createScanner(context, scanner.createListener(), strategy);
		}

		return scanner;
	}

	private static BluetoothScanner createScanner(Context context, final ScanListener callback, ScanStrategy strategy) {
		BluetoothScanner scanner;
		switch (strategy) {

			case Discovery:
				scanner = new DiscoveryScanner(context, callback);
				break;

			// Bounded reaches this default branch, since every other constant has its own case;
			// the label's position does not affect matching.
			default:
				scanner = new BondedDeviceScanner(context, callback);
				break;

			case Scan_KitKat:
				scanner = new LeScanner(context, callback);
				break;

			case Scan_Lollipop:
				scanner = new LollipopScanner(context, callback);
				break;
		}
		return scanner;
	}

	/**
	 * Links a later scanner back to this one: a timeout or error restarts this scanner, a user
	 * stop stops it too, and devices go straight to this scanner's callback.
	 */
	private ScanListener createListener() {
		return new ScanListener() {
			@Override public void onError(int code) {
				BluetoothScanner.this.start();
			}

			@Override public void onFinished(boolean byUser) {
				if (byUser) {
					BluetoothScanner.this.stop();
				} else {
					BluetoothScanner.this.start();
				}
			}

			@Override public void onDevice(final BluetoothDevice device, final Integer rssi, byte[] data, long timestamp) {
				BluetoothScanner.this.callback.onDevice(device, rssi, data, timestamp);
			}
		};
	}
}
