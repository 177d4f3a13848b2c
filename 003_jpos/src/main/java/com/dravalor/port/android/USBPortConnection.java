package com.dravalor.port.android;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A USB printer through the Android USB host: the bulk OUT and IN endpoints of its first interface.
 * The app must have the user's permission for the device.
 */
public class USBPortConnection extends DeviceConnection {
	private static final int TIMEOUT = 5000;
	// The most that one bulk transfer takes.
	private static final int CHUNK = 16384;
	private final UsbDeviceConnection connection;
	private final UsbInterface usbInterface;
	private final UsbRequest request = new UsbRequest();
	private UsbEndpoint in, out;

	/**
	 * Opens the device, claims its interface and starts the workers.
	 */
	public USBPortConnection(UsbManager manager, UsbDevice device) throws IOException {
		usbInterface = device.getInterface(0);
		for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
			if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
			else out = endpoint;
		}
		connection = manager.openDevice(device);
		if (in == null || out == null || connection == null || !connection.claimInterface(usbInterface, true)
				|| !request.initialize(connection, in)) {
			throw new IOException("can't open the USB printer " + device.getDeviceName());
		}
		start();
	}

	/**
	 * Reads what the printer sent: a status reply.
	 * @return the count of bytes read, 0 when a timed-out read on the shared port was released
	 */
	public int readUSB(byte[] buffer) throws IOException {
		return getInputStream().read(buffer);
	}

	@Override
	protected void writePort(byte[] data) throws IOException {
		for (int off = 0; off < data.length;) {
			int n = connection.bulkTransfer(out, data, off, Math.min(CHUNK, data.length - off), TIMEOUT);
			if (n < 0) throw new IOException("USB write failed");
			off += n;
		}
	}

	/**
	 * One byte a request: what is read here are single status bytes.
	 */
	@Override
	protected int readPort(byte[] buffer) throws IOException {
		ByteBuffer reply = ByteBuffer.wrap(buffer, 0, 1);
		if (!request.queue(reply) || connection.requestWait() != request) return -1;
		return reply.position();
	}

	@Override
	protected void closePort() throws IOException {
		connection.releaseInterface(usbInterface);
		connection.close();
		request.close();
	}
}
