// Stand-in for the AWS S3 TransferUtility SDK (com.amazonaws.mobileconnectors.s3.transferutility): TransferObserver.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

/**
 * Watches one transfer. Its outcome goes to the listener on the main looper, also when the
 * listener is set after the transfer has ended.
 */
public class TransferObserver {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final int id;
    private final String bucket;
    private final String key;
    private TransferState state = TransferState.IN_PROGRESS;
    private long bytesTotal;
    private Exception error;
    private TransferListener listener;
    private boolean delivered;

    TransferObserver(int id, String bucket, String key) {
        this.id = id;
        this.bucket = bucket;
        this.key = key;
    }

    public synchronized void setTransferListener(TransferListener listener) {
        this.listener = listener;
        if (state != TransferState.IN_PROGRESS)
            MAIN.post(this::deliver);
    }

    synchronized void finish(long bytesTotal, Exception error) {
        this.bytesTotal = bytesTotal;
        this.error = error;
        state = error == null ? TransferState.COMPLETED : TransferState.FAILED;
        MAIN.post(this::deliver);
    }

    private void deliver() {
        TransferListener target;
        synchronized (this) {
            if (delivered || listener == null)
                return;
            delivered = true;
            target = listener;
        }
        // Unlike the SDK, which reports IN_PROGRESS and progress updates as bytes move, this stub
        // sends only one final progress or error callback, then the end state, and does so once.
        if (error == null)
            target.onProgressChanged(id, bytesTotal, bytesTotal);
        else
            target.onError(id, error);
        target.onStateChanged(id, state);
    }

    @Override
    public synchronized String toString() {
        return "TransferObserver{id=" + id + ", bucket=" + bucket + ", key=" + key + ", state=" + state + "}";
    }
}
