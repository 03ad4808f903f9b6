/*
 * Shows a picker of Bluetooth devices and returns the tapped one's address. Paired devices are
 * listed first, then any that discovery reports. addDevice fills the names adapter and the
 * addresses list together, so a row's position is also its index into addresses, and the click
 * listener relies on that. onCreate registers the receiver before starting discovery, and
 * onDestroy cancels discovery and unregisters the receiver.
 */
package com.dorreza.escoba;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import app.bluetooth.BluetoothLink;

/**
 * Lists the paired devices and those found by discovery. The chosen one's address is returned
 * with RESULT_OK; back returns no data.
 */
public class DeviceListActivity extends Activity {

    private BluetoothAdapter adapter;
    private ArrayAdapter<String> names;
    /**
     * Kept in step with names: entry i is the address shown in row i.
     */
    private ArrayList<String> addresses = new ArrayList<String>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without EXTRA_DEVICE gives null here, and addDevice drops it.
            addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.game_bt_butsearch);
        names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(names);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The position is a valid index because every row was added together with its
                // address.
                result.putExtra(BluetoothLink.EXTRA_ADDRESS, addresses.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
        setContentView(list);

        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bonded devices go in before discovery starts, so they head the list; the receiver is
        // registered before startDiscovery so no early ACTION_FOUND is lost.
        for (BluetoothDevice device : adapter.getBondedDevices()) addDevice(device);
        registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        adapter.startDiscovery();
    }

    private void addDevice(BluetoothDevice device) {
        // Devices are de-duplicated by address, so a paired device that discovery reports again,
        // or one found twice, adds no second row.
        if (device == null || addresses.contains(device.getAddress())) return;
        addresses.add(device.getAddress());
        // The row reads "Name\nAddress", or only the address when the device reports no name.
        names.add((device.getName() != null ? device.getName() + "\n" : "") + device.getAddress());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery is stopped before the receiver that handles its results goes away.
        adapter.cancelDiscovery();
        unregisterReceiver(receiver);
    }
}
