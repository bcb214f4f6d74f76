// Stand-in for the AWS S3 TransferUtility SDK (com.amazonaws.mobileconnectors.s3.transferutility): TransferState.
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    WAITING, IN_PROGRESS, COMPLETED, FAILED
}
