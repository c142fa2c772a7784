/*
 * Base for a Bluetooth serial device. connect hands an already connected socket to a
 * ConnectedThread that reads bytes and buffers them as text, letting the subclass consume complete
 * messages through onResult. write sends strings on the same socket. Connection, read, write and
 * disconnect events go to one optional listener through the package-private On* methods, which run
 * on whichever thread raised the event.
 */
package com.wellavex.swap.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BluetoothPeripheral {
	private static final String TAG = "BluetoothPeripheral";
	
	private ConnectedThread mConnectedThread;
	private BluetoothPeripheralListener mBluetoothPeripheralListener;
	
	public void connect(BluetoothSocket socket){
		// Start the thread to manage the connection and perform transmissions
		if(mConnectedThread == null || (mConnectedThread != null && !mConnectedThread.isAlive())){
			synchronized(this){
				if(mConnectedThread == null || (mConnectedThread != null && !mConnectedThread.isAlive())){
					mConnectedThread = new ConnectedThread(socket, toString());
					mConnectedThread.start();
				}
			}
		}
	}
	
	public void disconnect(){
		// Stop the thread and close streams and remove reference to thread
		if(mConnectedThread != null){
			mConnectedThread.cancel();
			// Dropping the reference makes isAlive false at once and lets the next connect start a
			// fresh thread.
			mConnectedThread = null;
		}
	}
	
	public boolean isAlive(){
		return mConnectedThread != null && mConnectedThread.isAlive();
	}
	
	public interface BluetoothPeripheralListener{
		abstract public void onConnected();
		abstract public void onDisConnected();
		abstract public void onRead(String result);
		abstract public void onWrite();
	}
	
	/**
	 * Returns null here; subclasses pick the device, and a null result makes the connect attempt
	 * fail.
	 */
	public BluetoothDevice getPairedDevice(BluetoothAdapter bluetoothAdapter){
		return null;
	}
	
	public void setBluetoothPeripheralListener(BluetoothPeripheralListener listener){
		mBluetoothPeripheralListener = listener;
	}

	public void write(String string){
		// Writes are dropped silently when not connected or when the string is null or empty; the
		// bytes use the platform default charset.
		if (mConnectedThread != null && mConnectedThread.isAlive() && string != null && string.length() > 0){
			mConnectedThread.write(string.getBytes());
		}
	}
	
	@Override
	public String toString(){
		return TAG;
	}
	
	/**
	 * Subclasses override this to take complete messages off the front of the buffer and return
	 * what remains; returning the input unchanged ends the read loop's consume pass.
	 */
	String onResult(String result){
		// returns the part of the buffered data that has not been consumed
		return result;
	}
	
	void OnRead(String result){
		if(mBluetoothPeripheralListener != null){
			mBluetoothPeripheralListener.onRead(result);
		}
	}
	
	void OnWrite(){
		if(mBluetoothPeripheralListener != null){
			mBluetoothPeripheralListener.onWrite();
		}
	}

	void OnConnected(){
		if(mBluetoothPeripheralListener != null){
			mBluetoothPeripheralListener.onConnected();
		}
	}
	
	void OnDisConnected(){
		if(mBluetoothPeripheralListener != null){
			mBluetoothPeripheralListener.onDisConnected();
		}
	}
	
	class ConnectedThread extends Thread {

		private BluetoothSocket mmSocket;
		private InputStream mmInputStream;
		private OutputStream mmOutStream;
		
		private volatile boolean mmRun = true;

		public ConnectedThread(BluetoothSocket socket, String type) {
			mmSocket = socket;
			
			setName("ConnectedThread");
		}

		public void run() {
			
	        // Get the BluetoothSocket input and output streams
			try {
		        
				mmInputStream = mmSocket.getInputStream();
				mmOutStream = mmSocket.getOutputStream();
				
			} catch (IOException e) {
				cancel();
				return;
			}
			
			// Reported only after both streams were obtained; if that fails, cancel reports a
			// disconnect instead.
			OnConnected();
			String data = "";
			int bytes = 0;
			byte[] buffer = new byte[1024]; // buffer store for the stream
			while (mmRun) {

				try {
					bytes = mmInputStream.read(buffer);
					
					if(bytes != -1){
						data += new String(buffer, 0, bytes);
						int length;
						// keep handing the data over until nothing more is consumed
						do{
							length = data.length();
							// Example: with the buffer AB, a newline and C, a subclass that
							// consumes AB and the newline returns C. The length drops from 4 to 1,
							// so the loop runs again; C comes back unchanged, the loop stops, and
							// C waits for more bytes.
							data = onResult(data);
						}while(data.length() > 0 && data.length() != length);
					}

				} catch (IOException e) {
					// When cancel closed the stream itself, mmRun is already false, so the read
					// failure ends the loop without reporting a second disconnect.
					if(mmRun){
						cancel();
					}
					break;
				}
			}
		}

		/* Sends data to the remote device */
		public void write(byte[] bytes) {
			try {
				mmOutStream.write(bytes);
				mmOutStream.flush();
				
				OnWrite();
			} catch (IOException e) {
				if(mmRun){
					cancel();
				}
			}
		}

		/* Shuts down the connection */
		public void cancel() {
		    // Cleared first so the reader thread, woken by the closed stream, sees a deliberate
		    // shutdown.
		    mmRun = false;

			try {
				if(mmInputStream != null){
					mmInputStream.close();
				}
			} catch (IOException e) {}
			
			try {
				if(mmOutStream != null){
					mmOutStream.close();
				}
			} catch (IOException e) {}
			
			try {
				if(mmSocket != null){
					mmSocket.close();
				}
			} catch (IOException e) {}
			
			OnDisConnected();
		}
	}
}
