// Stand-in for the band itself (a device, not a library): it plays the band's side of the link to
// BluetoothLeService through Robolectric's Bluetooth shadows, with the protocol that service
// defines (its UUID_BAND_* and CMD_* constants), and the OTA peer that com.sollavel's update
// speaks (service feba: fa10 OTA_DATA, fa11 OTA_CMD).
package band;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.lanratra.ibraceletplus.rtco.BluetoothLeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * One band near the phone: it advertises its name and address, takes GATT connections while in
 * range, answers every command written to it (after a radio hop on the main looper), keeps a log
 * of steps and sleep per 10 minutes that it hands over on a history read, reports its battery and
 * firmware, buzzes on F3 and has a shutter key. Over the air it answers the version requests with
 * its firmware (customer, product, version number), takes the data packets into a new image, and
 * on the end request runs the image: its first 12 bytes name the new firmware.
 */
public class FakeBand {
	private final String address;
	private final Handler radio = new Handler(Looper.getMainLooper());
	private final List<byte[]> written = new ArrayList<byte[]>();
	private final List<long[]> log = new ArrayList<long[]>();	// {type, epoch seconds, value}
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic notifyChar;
	private boolean inRange = true;
	private boolean buzzing = false;
	private int notice = 0;
	private int battery = 80;
	private String firmware = "HSK_E06+V007";
	private BluetoothGattCharacteristic otaData, otaCmd;
	private byte[] image = new byte[0];

	private FakeBand(String address) {
		this.address = address;
	}

	/** Puts a band named name ("prime", "base") with this address near the phone, Bluetooth LE on. */
	public static FakeBand install(Context context, String name, String address) {
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		final FakeBand band = new FakeBand(address);
		ShadowBluetoothDevice shadowDevice = shadowOf(device);
		shadowDevice.setName(name);
		shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt newGatt) {
				band.attach(newGatt);
			}
		});
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
		return band;
	}

	// the app side of a new GATT client: our service is offered and the band answers through it
	private void attach(BluetoothGatt newGatt) {
		final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
		app = shadowGatt.getGattCallback();
		gatt = newGatt;
		BluetoothGattService service = new BluetoothGattService(BluetoothLeService.UUID_BAND_SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic writeChar = new BluetoothGattCharacteristic(BluetoothLeService.UUID_BAND_WRITE,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		notifyChar = new BluetoothGattCharacteristic(BluetoothLeService.UUID_BAND_NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		notifyChar.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CCCD,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(writeChar);
		service.addCharacteristic(notifyChar);
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(notifyChar);
		BluetoothGattService ota = new BluetoothGattService(uuid16(0xfeba), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		otaData = otaCharacteristic(0xfa10, "OTA_DATA");
		otaCmd = otaCharacteristic(0xfa11, "OTA_CMD");
		ota.addCharacteristic(otaData);
		ota.addCharacteristic(otaCmd);
		shadowGatt.addDiscoverableService(ota);
		shadowGatt.allowCharacteristicNotification(otaData);
		shadowGatt.allowCharacteristicNotification(otaCmd);
		shadowGatt.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
				app.onDescriptorRead(g, d, status, value);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, final BluetoothGattCharacteristic c, int status) {
				final byte[] cmd = c.getValue().clone();
				app.onCharacteristicWrite(g, c, status);
				radio.post(new Runnable() {
					@Override
					public void run() {
						if (c == otaCmd)
							onOtaCommand(cmd);
						else if (c == otaData)
							onOtaData(cmd);
						else
							onCommand(cmd);
					}
				});
			}
		});
		if (inRange) {
			final BluetoothGatt g = newGatt;
			radio.post(new Runnable() {
				@Override
				public void run() {
					if (inRange && g == gatt && !shadowOf(g).isClosed())
						shadowOf(g).notifyConnection(address);
				}
			});
		}
	}

	private void onCommand(byte[] cmd) {
		written.add(cmd);
		switch (cmd[0]) {
		case BluetoothLeService.CMD_READ_HISTORY:
			long from = seconds(cmd, 2), to = seconds(cmd, 6);
			for (long[] r : log) {
				if (r[1] >= from && r[1] < to) {
					byte[] record = new byte[] { BluetoothLeService.CMD_HISTORY_RECORD, 7, (byte) r[0], 0, 0, 0, 0,
							(byte) (r[2] >> 8), (byte) r[2] };
					for (int i = 0; i < 4; i++)
						record[3 + i] = (byte) (r[1] >> (24 - 8 * i));
					send(record);
				}
			}
			break;
		case BluetoothLeService.CMD_DEVICE_INFO:
			byte[] info = new byte[19];
			info[0] = BluetoothLeService.CMD_DEVICE_INFO;
			info[1] = 17;
			info[2] = (byte) battery;
			byte[] fw = firmware.getBytes();
			System.arraycopy(fw, 0, info, 3, Math.min(fw.length, 16));
			send(info);
			return;
		case BluetoothLeService.CMD_NOTICE:
			notice = cmd[2] & 0xff;
			break;
		case (byte) 0xF3:
			buzzing = cmd[2] == 0x01;
			break;
		}
		send(new byte[] { cmd[0], 1, 0 });
	}

	private static UUID uuid16(int id) {
		return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
	}

	// writable, notifying, with its user description (0x2901) and client configuration (0x2902)
	private static BluetoothGattCharacteristic otaCharacteristic(int id, String description) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid16(id), BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
				| BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattDescriptor name = new BluetoothGattDescriptor(uuid16(0x2901), BluetoothGattDescriptor.PERMISSION_READ);
		name.setValue(description.getBytes());
		c.addDescriptor(name);
		c.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.UUID_CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		return c;
	}

	// fa11 requests are [op, 00]; answers are [08, len, op, status, ...], status 01 ok
	private void onOtaCommand(byte[] cmd) {
		byte op = cmd[0];
		switch (op) {
		case 0x01:
		case 0x02:
			byte[] version = firmware.substring(op == 0x01 ? 0 : 4, op == 0x01 ? 4 : 8).getBytes();
			otaSend(otaCmd, new byte[] { 0x08, 0x06, op, 0x01, version[0], version[1], version[2], version[3] });
			break;
		case 0x03:
			int number = Integer.parseInt(firmware.substring(9));
			otaSend(otaCmd, new byte[] { 0x08, 0x06, op, 0x01, (byte) (number >> 24), (byte) (number >> 16), (byte) (number >> 8), (byte) number });
			break;
		case 0x04:
		case 0x05:
			otaSend(otaCmd, new byte[] { 0x08, 0x02, op, 0x01 });
			break;
		case 0x06:
			image = new byte[0];
			otaSend(otaCmd, new byte[] { 0x08, 0x02, op, 0x01 });
			break;
		case 0x07:
			// the new image must be ours and name its firmware, else the procedure is not complete
			String name = image.length >= 12 ? new String(image, 0, 12) : "";
			boolean ok = name.startsWith(firmware.substring(0, 8));
			if (ok)
				firmware = name;
			image = new byte[0];
			otaSend(otaCmd, new byte[] { 0x08, 0x02, op, (byte) (ok ? 0x01 : 0x05) });
			break;
		default:
			otaSend(otaCmd, new byte[] { 0x08, 0x02, op, 0x02 });
			break;
		}
	}

	// fa10 packets are [a0, a1, a2, len, data...], the address low byte first; the ack repeats the address with 01
	private void onOtaData(byte[] packet) {
		boolean ok = packet.length >= 4 && packet.length == 4 + packet[3];
		if (ok) {
			int address = ((packet[2] & 0xff) << 16) | ((packet[1] & 0xff) << 8) | (packet[0] & 0xff);
			if (image.length < address + packet[3])
				image = Arrays.copyOf(image, address + packet[3]);
			System.arraycopy(packet, 4, image, address, packet[3]);
		}
		otaSend(otaData, new byte[] { packet[0], packet[1], packet[2], (byte) (ok ? 0x01 : 0x03) });
	}

	private void otaSend(BluetoothGattCharacteristic c, byte[] value) {
		if (!isConnected())
			return;
		c.setValue(value);
		app.onCharacteristicChanged(gatt, c, value);
	}

	private static long seconds(byte[] b, int off) {
		return ((b[off] & 0xffL) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
	}

	private void send(byte[] frame) {
		if (!isConnected())
			return;
		notifyChar.setValue(frame);
		app.onCharacteristicChanged(gatt, notifyChar, frame);
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
	}

	/** Out of range drops the link and refuses new ones; back in range takes the next attempt. */
	public void setInRange(boolean inRange) {
		this.inRange = inRange;
		if (!inRange && isConnected())
			shadowOf(gatt).notifyDisconnection(address);
	}

	public void pressShutter() {
		send(new byte[] { BluetoothLeService.CMD_SHUTTER, 0 });
	}

	public boolean isBuzzing() {
		return buzzing;
	}

	/** Last call/SMS notice bits received (0x80 call, 0x40 SMS, 0 stopped). */
	public int getNotice() {
		return notice;
	}

	/** Steps walked in the 10 minutes starting at timeMillis. */
	public void addSteps(long timeMillis, int steps) {
		log.add(new long[] { BluetoothLeService.HISTORY_TYPE_STEP, timeMillis / 1000, steps });
	}

	/** Sleep level (0..10 deep, ..30 light, more awake) for the 10 minutes starting at timeMillis. */
	public void addSleep(long timeMillis, int level) {
		log.add(new long[] { BluetoothLeService.HISTORY_TYPE_SLEEP, timeMillis / 1000, level });
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getFirmware() {
		return firmware;
	}

	/** Every command frame written to the band, in order. */
	public List<byte[]> getWritten() {
		return written;
	}

	/** The last frame written with this command byte, or null. */
	public byte[] lastCommand(byte cmd) {
		for (int i = written.size() - 1; i >= 0; i--)
			if (written.get(i)[0] == cmd)
				return written.get(i);
		return null;
	}
}
