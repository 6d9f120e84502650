/*
 * Uploads copied byte chunks to a socket on a daemon worker thread, and drops the remote upload
 * rather than blocking callers when anything fails. offer copies each chunk into a bounded queue,
 * and the worker takes the chunks in order and writes them. The stopped flag, the END sentinel and
 * the latch coordinate shutdown: abort stops the upload once and wakes the worker, and close
 * queues END and then waits up to five seconds.
 */
package com.alnofen.client.replay;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ReplayUploader implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(ReplayUploader.class);
    // Sentinel telling the worker to stop; compared by identity.
    private static final byte[] END = new byte[0];

    private final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(64);
    private final AtomicBoolean stopped = new AtomicBoolean();
    private final CountDownLatch finished = new CountDownLatch(1);
    private final Socket socket;

    ReplayUploader(Socket socket) {
        this.socket = socket;
        Thread worker = new Thread(this::upload, "replay-uploader");
        worker.setDaemon(true);
        worker.start();
    }

    boolean offer(byte[] data, int length) {
        if (stopped.get()) {
            return false;
        }
        // Copying the first length bytes lets the caller reuse its buffer; once 64 chunks are
        // waiting, the upload is aborted instead of blocking the caller.
        if (!queue.offer(Arrays.copyOf(data, length))) {
            abort("remote upload queue is full");
            return false;
        }
        return true;
    }

    private void upload() {
        try {
            OutputStream output = socket.getOutputStream();
            while (!stopped.get()) {
                byte[] data = queue.take();
                // The check is by reference, so an empty chunk from offer is a separate array and
                // is still written.
                if (data == END) {
                    return;
                }
                output.write(data);
            }
        } catch (IOException e) {
            abort(e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            abort("upload interrupted");
        } finally {
            stopped.set(true);
            queue.clear();
            closeSocket();
            finished.countDown();
        }
    }

    private void abort(String reason) {
        // Only the first caller gets past compareAndSet; clearing the queue first makes room for
        // END.
        if (stopped.compareAndSet(false, true)) {
            LOG.warn("Remote replay upload stopped ({}); local recording continues", reason);
            queue.clear();
            queue.offer(END);
            closeSocket();
        }
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            LOG.debug("Could not close replay upload socket", e);
        }
    }

    @Override
    public void close() {
        if (!stopped.get() && !queue.offer(END)) {
            abort("remote upload queue is full at end of game");
        }
        try {
            if (!finished.await(5, TimeUnit.SECONDS)) {
                abort("remote upload did not finish within 5 seconds");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            abort("interrupted while finishing upload");
        }
    }
}
