/*
 * Picks the first bonded device whose name contains the printer signature and mirrors the
 * connection into SwapApplication's printer flag, which PrintService checks before accepting any
 * print job. The flag is set after the base class connects and cleared before it disconnects.
 */
package com.wellavex.swap.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.wellavex.swap.SwapApplication;

import java.util.Set;

public class TiiiPrinter extends BluetoothPeripheral {

	private static final String TAG = "TiiiPrinter";

	public final static String PRINTER_SIGNATURE = "BlueScanPrinter";

	@Override
	public BluetoothDevice getPairedDevice(BluetoothAdapter bluetoothAdapter) {
		BluetoothDevice pairedDevice = null;
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		for (BluetoothDevice d : pairedDevices) {
			String sn = d.getName();
			if (sn != null && sn.contains(PRINTER_SIGNATURE)) {
				pairedDevice = d;
				break;
			}
		}
		return pairedDevice;
	}

	@Override
	public String toString() {
		return TAG;
	}

	@Override
	void OnConnected() {
		super.OnConnected();
		SwapApplication.getInstance().setPrinterConnected(true);
	}

	@Override
	void OnDisConnected() {
		SwapApplication.getInstance().setPrinterConnected(false);
		super.OnDisConnected();
	}
}
