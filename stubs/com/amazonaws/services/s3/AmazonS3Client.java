// Stand-in for the AWS S3 SDK (com.amazonaws.services.s3): AmazonS3Client, only carried to TransferUtility, which does the local upload.
package com.amazonaws.services.s3;

import com.amazonaws.mobile.client.AWSMobileClient;

public class AmazonS3Client {

    private final AWSMobileClient credentialsProvider;

    public AmazonS3Client(AWSMobileClient credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }
}
