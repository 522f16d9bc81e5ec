/*
 * Turns a host name or a numeric IPv4 value into an InetAddress and reports every failure as null
 * instead of throwing. A name lookup runs on a single-thread executor while the calling thread
 * waits for its result. The long overload keeps the low four bytes and hands them to the
 * byte-array overload.
 */
package com.velralio.mobilesdk;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class NetworkUtil {
    static InetAddress getInetAddressByName(final String name) {

        InetAddress inetAddress = null;

        // The lookup runs on another thread, but get() blocks the caller until it finishes; the
        // executor is shut down once the lookup has run.
        ExecutorService executerService = Executors.newSingleThreadExecutor();
        Future<InetAddress> future = executerService.submit(new Callable<InetAddress>() {
            @Override
            public InetAddress call() throws Exception {
                return InetAddress.getByName(name);
            }
        });
        executerService.shutdown();

        try {
            // Interruption, or any exception thrown by the lookup, is swallowed and leaves the
            // result null.
            inetAddress = future.get();
        } catch (InterruptedException | ExecutionException ignore) {
        }

        return inetAddress;

    }

    static InetAddress getInetAddressByByteOrder(long byteOrderIp) {

        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / Byte.SIZE);
        byte[] byteOrderLength8 = buffer.putLong(byteOrderIp).array();
        byte[] byteOderLength4 = new byte[Integer.SIZE / Byte.SIZE];
        System.arraycopy(byteOrderLength8, Integer.SIZE / Byte.SIZE, byteOderLength4, 0, Integer.SIZE / Byte.SIZE);
        return getInetAddressByByteOrder(byteOderLength4);
    }

    /**
     * Inet4Address.getByAddress rejects an array whose length is neither 4 nor 16 with
     * UnknownHostException, which here gives null.
     */
    static InetAddress getInetAddressByByteOrder(byte[] byteOrderIp) {
        InetAddress inetAddress = null;
        try {
            inetAddress = (Inet4Address) Inet4Address.getByAddress(byteOrderIp);
        } catch (UnknownHostException ignore) {
        }
        return inetAddress;
    }


    private NetworkUtil() {
    }


}
