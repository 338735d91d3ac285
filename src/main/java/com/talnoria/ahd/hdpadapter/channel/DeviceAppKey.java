package com.talnoria.ahd.hdpadapter.channel;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealthAppConfiguration;

/**
 * An object that encapsulates a key made up of a Bluetooth device, an app ID and a
 * health app configuration.
 */
final class DeviceAppKey
{
	final BluetoothDevice device;
	final int appId;
	final  BluetoothHealthAppConfiguration config;

	DeviceAppKey(BluetoothDevice pDevice, int pAppId, BluetoothHealthAppConfiguration config)
	{
		this.device = pDevice;
		this.appId = pAppId;
		this.config=config;
	}

	@Override
	public boolean equals(Object o2)
	{
		boolean result = false;

		if (o2 instanceof DeviceAppKey)
		{
			DeviceAppKey o2key = (DeviceAppKey) o2;

			result = device.equals(o2key.device) && (appId == o2key.appId) && (config.equals(o2key.config));
		}

		return result;
	}

	@Override
	public int hashCode()
	{
		return device.hashCode() + appId;
	}

	@Override
	public String toString()
	{
		return device.toString() + ':' + appId + ' ' + config.getDataType();
	}
}
