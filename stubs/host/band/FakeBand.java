// Stand-in for the band itself (a device, not a library): it plays the band's side of the link to
// BluetoothLeService through Robolectric's Bluetooth shadows, with the protocol that service
// defines (its UUID_BAND_* and CMD_* constants).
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
import android.os.Handler;
import android.os.Looper;

import com.lanratra.ibraceletplus.rtco.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * One band near the phone: it advertises its name and address, takes GATT connections while in
 * range, answers every command written to it (after a radio hop on the main looper), keeps a log
 * of steps and sleep per 10 minutes that it hands over on a history read, reports its battery and
 * firmware, buzzes on F3 and has a shutter key.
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

	private FakeBand(String address) {
		this.address = address;
	}

	/** Puts a band named name ("prime", "base") with this address near the phone, Bluetooth on. */
	public static FakeBand install(Context context, String name, String address) {
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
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
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				final byte[] cmd = c.getValue().clone();
				app.onCharacteristicWrite(g, c, status);
				radio.post(new Runnable() {
					@Override
					public void run() {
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
