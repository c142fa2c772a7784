/*
 * Forwards sled scans to lead capture: on the sled-scanned broadcast it reads the QR-code extra
 * and starts the capture service with that text.
 */
package com.wellavex.swap.leadcapture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellavex.swap.bluetooth.CaptureLeadService;

public class SledScannedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(intent.getAction().equals("com.wellavex.swap.bluetooth.ACTION_SLED_SCANNED"))
		{
			String leadScanData = intent.getStringExtra("com.wellavex.swap.bluetooth.EXTRA_QR_CODE");
			// A null or empty scan is dropped, and no service is started.
			if(leadScanData != null && leadScanData.length() > 0)
			{
				// send to lead capture service
				Intent i = new Intent(context, CaptureLeadService.class);
				i.putExtra(CaptureLeadService.EXTRA_DATA_NAME_QRCODE, leadScanData);
				context.startService(i);
			}
		}
	}
}
