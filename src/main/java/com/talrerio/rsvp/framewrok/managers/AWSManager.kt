/*
 * Uploads a local JPEG to S3 through the AWS transfer utility, using the client the application
 * class initialized. Each instance fixes its object key and matching URL when it is constructed,
 * so one instance names exactly one upload.
 */
package com.talrerio.rsvp.framewrok.managers

import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.ObjectMetadata
import com.talrerio.rsvp.TalreRioApplication

import java.io.File
import java.util.Date

class AWSManager {

    /**
     * The key is the current user's id plus the construction time in milliseconds, e.g. user 42 at
     * 123456 gives 42_123456.jpg. Without a user id, the timestamp fills both parts.
     */
    val picFileName = (if (UserManager.currentUser?.id != null)
        "${UserManager.currentUser?.id}_${Date().time}.jpg"
    else
        "${Date().time}_${Date().time}.jpg")

    /**
     * Built from the same key, so it is where the object lives once the upload completes.
     */
    val imageUrl = END_POINT + picFileName


    fun uploadFile(url: String): TransferObserver {
        val uri = if (url.contains("file://"))
            url.replace("file://", "")
        else
            url

        val metadata = ObjectMetadata()
        metadata.contentType = "image/jpeg"

        // A new TransferUtility and S3 client are built on every call. The returned observer lets
        // the caller follow progress and completion of the asynchronous upload.
        return TransferUtility.builder()
                .context(TalreRioApplication.context)
                .awsConfiguration(AWSMobileClient.getInstance().configuration)
                .s3Client(AmazonS3Client(AWSMobileClient.getInstance()))
                .build()
                .upload(picFileName, File(uri), metadata)
    }

    companion object {
        private const val END_POINT = "http://s3-eu-west-1.amazonaws.com/sample-bucket/event/"
    }
}
