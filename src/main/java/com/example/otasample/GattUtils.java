/*
 * Runs GATT characteristic writes one at a time: each write is queued as a runnable, and the next
 * one runs only when the caller asks for it, normally from the completion callback of the previous
 * write.
 */
package com.example.otasample;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GattUtils {

    public static RequestQueue createRequestQueue() {
        return new RequestQueue();
    }

    // GATT allows one request in flight: each one is run when the previous one has completed
    public static class RequestQueue {
        /**
         * ConcurrentLinkedQueue lets add and poll happen on different threads without locking.
         */
        private final Queue<Runnable> mRequests = new ConcurrentLinkedQueue<>();

        public void addWriteCharacteristic(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final byte[] value) {
            mRequests.add(new Runnable() {
                @Override
                public void run() {
                    characteristic.setValue(value);
                    gatt.writeCharacteristic(characteristic);
                }
            });
        }

        /**
         * Runs at most one queued request, and an empty queue does nothing, so the caller calls
         * this once to start and again after each completion.
         */
        public void next() {
            Runnable request = mRequests.poll();
            if (request != null) {
                request.run();
            }
        }
    }
}
