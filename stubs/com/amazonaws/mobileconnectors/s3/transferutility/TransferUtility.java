// Stand-in for the AWS S3 TransferUtility SDK (com.amazonaws.mobileconnectors.s3.transferutility): uploads go to a local folder standing for the bucket.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final Context context;
    private final String bucket;

    private TransferUtility(Context context, String bucket) {
        this.context = context;
        this.bucket = bucket;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies file as key into the default bucket of the configuration (the folder
     * files/s3/<bucket>), then reports COMPLETED, or FAILED with the error, to the observer.
     */
    public TransferObserver upload(String key, File file, ObjectMetadata metadata) {
        TransferObserver observer = new TransferObserver(NEXT_ID.getAndIncrement(), bucket, key);
        try {
            if (bucket == null)
                throw new IllegalStateException("No S3TransferUtility bucket in the AWS configuration");
            File target = new File(new File(context.getFilesDir(), "s3/" + bucket), key);
            if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
                throw new IOException("Cannot create " + target.getParentFile());
            // The copy runs on the calling thread before upload returns and metadata is ignored,
            // unlike the SDK, which queues the upload to S3 in the background and sends the
            // metadata with the object.
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            observer.finish(target.length(), null);
        } catch (IOException | RuntimeException e) {
            observer.finish(0, e);
        }
        return observer;
    }

    public static class Builder {
        private Context context;
        private AWSConfiguration awsConfiguration;

        public Builder context(Context context) {
            this.context = context.getApplicationContext();
            return this;
        }

        public Builder awsConfiguration(AWSConfiguration awsConfiguration) {
            this.awsConfiguration = awsConfiguration;
            return this;
        }

        /** Accepted for the call form; the local upload needs no client. */
        public Builder s3Client(AmazonS3Client s3Client) {
            // The client is dropped here, unlike the SDK, whose builder keeps it to make the
            // uploads.
            return this;
        }

        public TransferUtility build() {
            if (context == null)
                throw new IllegalArgumentException("TransferUtility needs a context");
            JSONObject s3 = awsConfiguration == null ? null : awsConfiguration.optJsonObject("S3TransferUtility");
            String bucket = s3 == null ? null : s3.optString("Bucket", null);
            return new TransferUtility(context, bucket);
        }
    }
}
