/*
 * Runs the Bluetooth link to a scanner sled and a printer as a started service, driven by extras
 * on start intents. onStartCommand turns a request into a message for a handler on a background
 * HandlerThread, so connect attempts and print writes run in order off the main thread;
 * disconnects are done directly. A connect request starts a ConnectThread that opens an RFCOMM
 * socket to the peripheral's paired device and passes it to the peripheral. Only one ConnectThread
 * is tracked for both devices, and mLock lets a new request wait for the previous one. Listener
 * classes turn peripheral events into local broadcasts for the app.
 */
package com.wellavex.swap.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.UUID;

public class BluetoothPeripheralService extends Service{
	public static final String ACTION_SLED_SCANNED = "com.wellavex.swap.bluetooth.ACTION_SLED_SCANNED";
	public static final String EXTRA_QR_CODE = "com.wellavex.swap.bluetooth.EXTRA_QR_CODE";
	public static final String EXTRA_NOT_TOAST = "com.wellavex.swap.bluetooth.EXTRA_NOT_TOAST";

	public static final String ACTION_TRY_CONNECT_SLED = "com.wellavex.swap.bluetooth.ACTION_TRY_CONNECT_SLED";
	public static final String ACTION_TRY_DISCONNECT_SLED = "com.wellavex.swap.bluetooth.ACTION_TRY_DISCONNECT_SLED";
	public static final String ACTION_SLED_NOT_CONNECTED = "com.wellavex.swap.bluetooth.ACTION_SLED_NOT_CONNECTED";
	public static final String ACTION_SLED_CONNECTED = "com.wellavex.swap.bluetooth.ACTION_SLED_CONNECTED";
	public static final String ACTION_SLED_CONNECTING = "com.wellavex.swap.bluetooth.ACTION_SLED_CONNECTING";
	public static final String ACTION_SLED_DIAGNOSTIC = "com.wellavex.swap.bluetooth.ACTION_SLED_DIAGNOSTIC";
	
	public static final String ACTION_PRINTER_NOT_CONNECTED = "com.wellavex.swap.bluetooth.ACTION_PRINTER_NOT_CONNECTED";
	public static final String ACTION_PRINTER_CONNECTED = "com.wellavex.swap.bluetooth.ACTION_PRINTER_CONNECTED";
	public static final String ACTION_PRINTER_CONNECTING = "com.wellavex.swap.bluetooth.ACTION_PRINTER_CONNECTING";
	public static final String ACTION_TRY_CONNECT_PRINTER = "com.wellavex.swap.bluetooth.ACTION_TRY_CONNECT_PRINTER";
	public static final String ACTION_TRY_DISCONNECT_PRINTER = "com.wellavex.swap.bluetooth.ACTION_TRY_DISCONNECT_PRINTER";
	
	public static final String EXTRA_CONTENT_TO_PRINT = "com.wellavex.swap.bluetooth.EXTRA_CONTENT_TO_PRINT";
	
	/**
	 * The service UUID passed to createRfcommSocketToServiceRecord for both devices.
	 */
	private static final String WELL_KNOWN_SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	
	private static final int MESSAGE_WHAT_TRY_CONNECT_SLED = 1;
	private static final int MESSAGE_WHAT_TRY_CONNECT_PRINTER = 2;
	private static final int MESSAGE_WHAT_WRITE_TO_PRINTER = 3;
	
    /**
     * The latest connect attempt for either device, shared so a sled connect and a printer connect
     * do not overlap, subject to the 30 second wait.
     */
    private ConnectThread mConnectThread;
    /**
     * Monitor a waiting handler sleeps on; ConnectThread notifies it when an attempt ends, whether
     * it succeeded or failed.
     */
    private final Object mLock = new Object();

	private BluetoothPeripheral mSwiftiumScanner;
	private BluetoothPeripheral mTiiiPrinter;

	private BluetoothAdapter mBluetoothAdapter;
	
	private ServiceHandler mServiceHandler;
	
	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			
			if(message != null){
				switch(message.what){
					case MESSAGE_WHAT_TRY_CONNECT_SLED:
						// Nothing happens if the sled already has a live reader thread.
						if(!mSwiftiumScanner.isAlive()){
							if(mConnectThread != null && mConnectThread.isAlive()){
								synchronized (mLock) {
					                if (mConnectThread != null && mConnectThread.isAlive()) {
						                // Waiting on mLock blocks the handler thread, so later
						                // queued messages, including print writes, run only after
						                // the wait ends by notify or timeout.
						                try {
						                	// wait only 30 seconds for old connection to finish
											mLock.wait(30000);
										} catch (InterruptedException e) {
											
										}
					                }
					            }
							}
							
							// Checked again because the attempt that was waited on may have
							// connected this same device.
							if(!mSwiftiumScanner.isAlive()){
								mConnectThread = new ConnectThread(mSwiftiumScanner);
								mConnectThread.start();
							}
						}
						
						break;
					case MESSAGE_WHAT_TRY_CONNECT_PRINTER:
						if(!mTiiiPrinter.isAlive()){
							if(mConnectThread != null && mConnectThread.isAlive()){
								synchronized (mLock) {
					                if (mConnectThread != null && mConnectThread.isAlive()) {
						                try {
						                	// wait only 30 seconds for old connection to finish
											mLock.wait(30000);
										} catch (InterruptedException e) {
											
										}
					                }
					            }
							}
							
							if(!mTiiiPrinter.isAlive()){
								mConnectThread = new ConnectThread(mTiiiPrinter);
								mConnectThread.start();
							}
						}
						
						break;
					case MESSAGE_WHAT_WRITE_TO_PRINTER:
						// The obj field carries the print text; null or empty text is ignored here
						// as well as in write.
						if(message.obj != null){
							String content = (String)message.obj;
							if(content.length() > 0){
								mTiiiPrinter.write(content);
							}
						}
						break;
				}
			}
		}
	}
	
	@Override
	public void onCreate() {
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		mSwiftiumScanner = new SwiftiumScanner(this);
		mSwiftiumScanner.setBluetoothPeripheralListener(new SwiftiumScannerListener());
		
		mTiiiPrinter = new TiiiPrinter();
		mTiiiPrinter.setBluetoothPeripheralListener(new TiiPrinterListener());
		
		// background thread that handles the service's work off the main thread
		HandlerThread serviceThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		serviceThread.start();

		Looper serviceLooper = serviceThread.getLooper();
		
		mServiceHandler = new ServiceHandler(serviceLooper);
	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 

    	if (intent != null) {
    		Bundle extras = intent.getExtras();
    		if (extras != null) {
    			// Requests are recognized by extra keys, not by the intent action. Only the first
    			// match in this chain is acted on, in the order sled connect, sled disconnect,
    			// printer connect, print, printer disconnect.
    			if(extras.containsKey(ACTION_TRY_CONNECT_SLED)){
    				// enable bluetooth on system without the user needing to confirm
    				// this way swiftium sled can be managed though the application
    				if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()){
    					BluetoothAdapter.getDefaultAdapter().enable();
    				}
    				
    				mServiceHandler.sendEmptyMessage(MESSAGE_WHAT_TRY_CONNECT_SLED);
    			}else if(extras.containsKey(ACTION_TRY_DISCONNECT_SLED)){
    				// Disconnects run on the calling thread rather than through the handler, so
    				// they are not delayed by a connect wait.
    				if(mSwiftiumScanner.isAlive()){
    					mSwiftiumScanner.disconnect();
    				}
    			}else if(extras.containsKey(ACTION_TRY_CONNECT_PRINTER)){
    				mServiceHandler.sendEmptyMessage(MESSAGE_WHAT_TRY_CONNECT_PRINTER);
    			}else if(extras.containsKey(EXTRA_CONTENT_TO_PRINT)){
    				String content = extras.getString(EXTRA_CONTENT_TO_PRINT);
    				if(content != null && content.length() > 0){
	    				boolean useToast = true;
	    				// Only the presence of the key matters, not its value.
	    				if(extras.containsKey(EXTRA_NOT_TOAST)){
	    					useToast = false;
	    				}
	    				
	    				Message message = mServiceHandler.obtainMessage(MESSAGE_WHAT_WRITE_TO_PRINTER);
	    				message.arg1 = startId;
	    				// The toast choice travels as 1 for true and -1 for false, and arg1
	    				// carries the start id.
	    				message.arg2 = useToast ? 1 : -1;
	    				message.obj = content;
	    				mServiceHandler.sendMessage(message);
    				}
    			}else if(extras.containsKey(ACTION_TRY_DISCONNECT_PRINTER)){
    				if(mTiiiPrinter.isAlive()){
    					mTiiiPrinter.disconnect();
    				}
    			}
    		}
    	}
    
    	// START_STICKY keeps the service restarted after being killed; a restart may bring a null
    	// intent, which the null check above skips.
    	return START_STICKY;
    }

	// broadcast notification to local receivers
	private void broadcast(String action){
		Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
    private final class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;
        private final BluetoothPeripheral mmPeripheral;

        public ConnectThread(BluetoothPeripheral peripheral) {
        	 mmPeripheral = peripheral;
        }

        public void run() {
        	
        	// A null device, a socket creation error or a failed connect all end in cancel, which
        	// reports a disconnect and wakes any waiting handler.
        	BluetoothDevice device = mmPeripheral.getPairedDevice(mBluetoothAdapter);
        	
        	if(device == null){
        		cancel();
        		return;
        	}
            // Get a BluetoothSocket to connect with the given BluetoothDevice
        	try{
        		mmSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(WELL_KNOWN_SPP_UUID));
        	}catch (IOException e){
        		cancel();
        		return;
        	}

            // Cancel discovery because it will slow down the connection
            mBluetoothAdapter.cancelDiscovery();

            try {
                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception
                mmSocket.connect();
            } catch (IOException connectException) {
                cancel();
                return;
            }

            // Do work to manage the connection (in a separate thread)
            if(!mmPeripheral.isAlive()){
            	mmPeripheral.connect(mmSocket);
            }else{
            	try {
            		mmSocket.close();
            	} catch (IOException e) { }
            }
            
            // Wakes a handler waiting in a connect case so it can proceed without waiting out the
            // full 30 seconds.
            synchronized (mLock) {
                mLock.notifyAll();
            }
            
        }

        /** Will cancel an in-progress connection, and close the socket */
        public void cancel() {
            try {
            	if(mmSocket != null){
            		mmSocket.close();
            	}
            } catch (IOException e) { }

            // Reported through the peripheral so its listener broadcasts the matching
            // not-connected action.
            mmPeripheral.OnDisConnected();
            synchronized (mLock) {
                mLock.notifyAll();
            }
        }
    }

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		// Disconnecting runs each live ConnectedThread's cancel, which reports a disconnect and so
		// sends the not-connected broadcast.
		mSwiftiumScanner.disconnect();
		
		mTiiiPrinter.disconnect();
		mServiceHandler.getLooper().quit();
	}
	
	class SwiftiumScannerListener implements BluetoothPeripheral.BluetoothPeripheralListener{

		@Override
		public void onConnected() {
			broadcast(ACTION_SLED_CONNECTED);
		}

		@Override
		public void onDisConnected() {
			broadcast(ACTION_SLED_NOT_CONNECTED);
		}

		@Override
		public void onRead(String result) {
			Intent intent;
			// A read equal to this exact string is sent as a diagnostic broadcast without the
			// text; any other read is sent as a scan with the text in EXTRA_QR_CODE.
			if(result.equals("3.14159265359")){
				intent = new Intent(ACTION_SLED_DIAGNOSTIC);
			}else{
				intent = new Intent(ACTION_SLED_SCANNED);
				intent.putExtra(EXTRA_QR_CODE, result);	
			}
			
			LocalBroadcastManager.getInstance(BluetoothPeripheralService.this).sendBroadcast(intent);
		}

		@Override
		public void onWrite() {
			// do nothing
		}
		
	}
	
	class TiiPrinterListener implements BluetoothPeripheral.BluetoothPeripheralListener{

		@Override
		public void onConnected() {
			broadcast(ACTION_PRINTER_CONNECTED);
		}

		@Override
		public void onDisConnected() {
			broadcast(ACTION_PRINTER_NOT_CONNECTED);
		}

		/**
		 * Data read from the printer is discarded.
		 */
		@Override
		public void onRead(String result) {
		}

		@Override
		public void onWrite() {
			// do nothing
		}
		
	}
}
