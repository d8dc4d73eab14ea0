package com.fenlatra.droiddb;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * This static class supports sending information via Bluetooth.
 *
 */
public class DroidDBBluetooth {
	/** Request code used when asking to enable bluetooth */
	private final static int BT_ENABLE = 0;
	
	/**
	 * Send information via Bluetooth.
	 * @param form Form to print
	 * @param filename Name of file to send
	 * @throws java.io.IOException
	 * @throws DroidDBExceptionBluetooth 
	 */
	public static void print(final DroidDBForm form, final String filename)
			throws IOException, DroidDBExceptionBluetooth {
    	// getDefaultAdapter() returns null on devices without Bluetooth.
    	final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	if (mBluetoothAdapter == null) {
    		throw new DroidDBExceptionBluetooth("No bluetooth adapter available");
    	}
    	  
    	// Is bluetooth enabled?
    	if (!mBluetoothAdapter.isEnabled()) {
    	    final Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    	    form.getActivity().startActivityForResult(enableBluetooth, BT_ENABLE);
    	}

    	BluetoothDevice mmDevice = null;
    	// Look for devices paired with this phone
    	Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
    	// The printer must already be paired. Only the first bonded device with a matching name is
    	// used.
    	if (pairedDevices.size() > 0) {
    	    // Loop through paired devices looking for the printer
    	    for (BluetoothDevice device : pairedDevices) {
    	        // Is this the printer?
                if ("RPP300".equals(device.getName())) {
    	             mmDevice = device;
    	             break;
    	        }
    	    }
    	}
    	if (mmDevice == null) {
    		throw new DroidDBExceptionBluetooth("No paired printer found");
    	}

    	// This is the ID for a standard SPP device
    	final UUID uuid =UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); 
    	// Open an RFCOMM socket to the printer
        final BluetoothSocket mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
        try {
        // Connect to the printer
        mmSocket.connect();
        // Everything read from the file is written to this stream unchanged.
        final OutputStream mmOutputStream = mmSocket.getOutputStream();
        
        // Read in the file data and send it
        final InputStream input = new FileInputStream(filename);
        try {
            int    bytesRead;
            // The file is copied in 1024-byte chunks. read() returns -1 at end of file, which ends
            // the loop.
            final byte[] buf = new byte[1024];
            // Loop through all data from the file
            while ((bytesRead = input.read(buf)) > 0) {
                // Write the data to the printer
                mmOutputStream.write(buf, 0, bytesRead);
            }
        } finally {
            // The file is closed even if a write to the printer throws.
            input.close();
        }
        // Disconnect
        mmOutputStream.close();
        } finally {
        // Closing the socket ends the connection to the printer.
        mmSocket.close();
        }
	}
}
