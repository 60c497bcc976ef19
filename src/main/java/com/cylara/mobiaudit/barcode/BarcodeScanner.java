/*
 * Drives an external barcode scanner service through broadcast intents. open sends an open request
 * carrying 100 and registers a receiver. The receiver passes each decoded barcode to the listener,
 * and on a request-success callback it stores the handle and maps 100 or 200 to an open or closed
 * status. close sends a close request with the stored handle and 200, then unregisters.
 */
package com.cylara.mobiaudit.barcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BarcodeScanner {
    private final Activity activity;
    /**
     * 0 until a request-success broadcast supplies one.
     */
    private int handle;
    private String status;
    private final BarcodeListener listener;
    private boolean opened;
    private boolean registered;
    private BroadcastReceiver receiver;

    public BarcodeScanner(Activity activity, BarcodeListener listener) {
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Read for every action but used only by the request-success branch.
                int value = intent.getIntExtra("EXTRA_INT_DATA3", 0);
                if (action.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA")) {
                    intent.getIntExtra("EXTRA_HANDLE", 0);
                    int codeID = intent.getIntExtra("EXTRA_INT_DATA2", -1);
                    byte[] data = intent.getByteArrayExtra("EXTRA_BARCODE_DECODING_DATA");
                    if (data != null) {
                        // The bytes are turned into text with the platform default charset; a
                        // missing payload is dropped, and a missing code id arrives as -1.
                        listener.onDataDecoded(codeID, new String(data));
                    }
                } else if (action.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_SUCCESS")) {
                    handle = intent.getIntExtra("EXTRA_HANDLE", 0);
                    // Any other value leaves status as it was.
                    switch (value) {
                        case 100:
                            status = "STATUS_OPEN";
                            break;
                        case 200:
                            status = "STATUS_CLOSE";
                            break;
                        default:
                            break;
                    }
                } else if (action.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_FAILED")) {
                    intent.getIntExtra("EXTRA_INT_DATA2", 0);
                } else if (action.equals("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_PARAMETER")) {
                    intent.getIntExtra("EXTRA_INT_DATA2", -1);
                    intent.getStringExtra("EXTRA_STR_DATA1");
                } else if (action.equals("kr.co.bluebird.android.action.BARCODE_CALLBACK_GET_STATUS")) {
                    intent.getIntExtra("EXTRA_INT_DATA2", 0);
                }
            }
        };
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The flag keeps the receiver from being registered twice and lets unregister skip a receiver
     * that was never registered, which would throw.
     */
    private void register() {
        if (!this.registered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_DECODING_DATA");
            filter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_SUCCESS");
            filter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_REQUEST_FAILED");
            filter.addAction("kr.co.bluebird.android.bbapi.action.BARCODE_CALLBACK_PARAMETER");
            filter.addAction("kr.co.bluebird.android.action.BARCODE_CALLBACK_GET_STATUS");
            this.activity.registerReceiver(this.receiver, filter);
            this.registered = true;
        }
    }

    private void unregister() {
        if (this.registered) {
            this.activity.unregisterReceiver(this.receiver);
            this.registered = false;
        }
    }

    public void open() {
        Intent intent = new Intent();
        intent.setAction("kr.co.bluebird.android.bbapi.action.BARCODE_OPEN");
        // Only an open repeated without a close in between passes the handle; the first open after
        // creation or close has none.
        if (this.opened) {
            intent.putExtra("EXTRA_HANDLE", this.handle);
        }
        intent.putExtra("EXTRA_INT_DATA3", 100);
        this.activity.sendBroadcast(intent);
        this.opened = true;
        register();
    }

    public void close() {
        Intent intent = new Intent();
        intent.setAction("kr.co.bluebird.android.bbapi.action.BARCODE_CLOSE");
        // Sends the stored handle even if no success callback has arrived, in which case it is 0.
        intent.putExtra("EXTRA_HANDLE", this.handle);
        intent.putExtra("EXTRA_INT_DATA3", 200);
        this.activity.sendBroadcast(intent);
        this.opened = false;
        unregister();
    }
}
