/*
 * Sends partial updates of the signed-in user's event profile as POSTs to the "events/me" endpoint
 * of the server. Each public method builds a ParamBuilder holding only the fields it changes and
 * posts it inside execute from AbstractServerApiConnector. On success, every method except
 * postDevice and postParents replaces UserManager.currentUser with the user parsed from the
 * response, then calls onSuccess. postParents does the same only when onSuccess is non-null. On
 * failure, the response message goes to onFail. Local thumbnail paths are first uploaded through
 * AWSManager, and updateThumbnail posts the resulting image URL only after that upload completes.
 */
package com.talrerio.rsvp.framewrok.serverapi.events

import android.content.Context
import android.os.Build
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.talrerio.rsvp.BuildConfig
import com.talrerio.rsvp.framewrok.managers.AWSManager
import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.User
import com.talrerio.rsvp.framewrok.parsers.UserParser
import com.talrerio.rsvp.framewrok.serverapi.abs.AbstractServerApiConnector
import com.talrerio.rsvp.framewrok.serverapi.abs.params.ParamBuilder
import com.monkeytechy.framework.interfaces.Action
import com.monkeytechy.framework.interfaces.TAction
import timber.log.Timber
import java.util.Date

/**
 * Holds no fields of its own, so the only state these methods share is UserManager, which they
 * write with currentUser and read with deviceToken, plus whatever AbstractServerApiConnector keeps
 * for the given context.
 */
class ApiPostMe(context: Context) : AbstractServerApiConnector(context) {

    /**
     * Posts the general profile fields, each one optional. The names and the email are sent
     * whenever they are non-null, even when empty, while kidName and address are sent only when
     * non-empty.
     */
    @Synchronized
    fun request(date: Date?, thumbnailUrl: String?, user1Name: String?, user1Surname: String?, user2Name: String?, user2Surname: String?, email: String?, address: String?, kidName: String?, onSuccess: Action?, onFail: TAction<String?>?) {
        execute {

            val params = ParamBuilder()
            if (date != null) {
                params.addDate("date", date)
            }
            if (!thumbnailUrl.isNullOrEmpty()) {
                if (!thumbnailUrl.lowercase().startsWith("http")) {
                    val awsManager = AWSManager()
                    val transferObserver: TransferObserver = awsManager.uploadFile(thumbnailUrl)
                    Timber.d("transferObserver: $transferObserver")
                    // The listener only logs the upload's completion or error. Neither outcome
                    // changes the params or the callbacks of this request.
                    transferObserver.setTransferListener(object : TransferListener {
                        override fun onStateChanged(id: Int, state: TransferState) {
                            if (TransferState.COMPLETED == state) {
                                Timber.d("Succefully uploaded!!!!!!!!!!!!")
                            }
                        }

                        override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {}
                        override fun onError(id: Int, e: Exception?) {
                            Timber.e("Exception while uploading to Amazon:   " + e?.message)
                        }
                    })
                }
            }
            if (user1Name != null) {
                params.addText("user_1_name", user1Name)
            }
            if (user1Surname != null) {
                params.addText("user_1_surname", user1Surname)
            }
            if (user2Name != null) {
                params.addText("user_2_name", user2Name)
            }
            if (user2Surname != null) {
                params.addText("user_2_surname", user2Surname)
            }
            if (email != null) {
                params.addText("email", email)
            }
            if (!kidName.isNullOrEmpty()) {
                params.addText("kid_name", kidName)
            }
            if (!address.isNullOrEmpty()) {
                params.addText("locality_address", address)
            }
            // The POST runs after the parameters are built, whether or not the upload started
            // above has finished.
            val response = performHTTPPost("events/me", params)
            if (response.isSuccess) {
                // The response message is parsed as a single User, and that user replaces the
                // cached current user before onSuccess runs. Callbacks can therefore read
                // UserManager.currentUser and see the server's copy.
                val currentUser: User = UserParser().parseToSingle(response.message)
                UserManager.currentUser = currentUser
                onSuccess?.execute()
            } else {
                onFail?.execute(response.message)
            }
        }
    }

    /**
     * Always sends every one of its fields, with no null or empty filtering. On success it
     * replaces the current user with the parsed response, like request.
     */
    @Synchronized
    fun updateUser2(isBride: Boolean, user2Name: String, user2Surname: String, eventType: Int, onSuccess: Action, onFail: TAction<String?>?) {
        execute {
            val params = ParamBuilder()
            params.addBoolean("user_2_is_male", isBride)
            params.addText("user_2_name", user2Name)
            params.addText("user_2_surname", user2Surname)
            params.addInt("event_type", eventType)
            val response = performHTTPPost("events/me", params)
            if (response.isSuccess) {
                val currentUser: User = UserParser().parseToSingle(response.message)
                UserManager.currentUser = currentUser
                onSuccess.execute()
            } else {
                onFail?.execute(response.message)
            }
        }
    }

    /**
     * Updates the people and labels of an event of the given type. event_type is always sent. Each
     * text field is sent only when non-empty, and each gender flag only when non-null. For
     * example, user1Name "" is omitted, but isUser1Male false is sent as false.
     */
    @Synchronized
    fun postsBusinessEventUsers(eventType: Int, user1Name: String?, user1Surname: String?, isUser1Male: Boolean?, user2Name: String?, user2Surname: String?, isUser2Male: Boolean?, companyName: String?, eventName: String?, onSuccess: Action, onFail: TAction<String?>) {
        execute {
            val params = ParamBuilder()
            params.addInt("event_type", eventType)
            if (!user1Name.isNullOrEmpty()) {
                params.addText("user_1_name", user1Name)
            }
            if (!user1Surname.isNullOrEmpty()) {
                params.addText("user_1_surname", user1Surname)
            }
            if (isUser1Male != null) {
                params.addBoolean("user_1_is_male", isUser1Male)
            }
            if (!user2Name.isNullOrEmpty()) {
                params.addText("user_2_name", user2Name)
            }
            if (!user2Surname.isNullOrEmpty()) {
                params.addText("user_2_surname", user2Surname)
            }
            if (isUser2Male != null) {
                params.addBoolean("user_2_is_male", isUser2Male)
            }
            if (!companyName.isNullOrEmpty()) {
                params.addText("company_name", companyName)
            }
            // The free-text event name goes under event_type_free_text, the same key that
            // updateUser2NotWedding and postBusinessProfile use.
            if (!eventName.isNullOrEmpty()) {
                params.addText("event_type_free_text", eventName)
            }
            val response = performHTTPPost("events/me", params)
            if (response.isSuccess) {
                UserManager.currentUser = UserParser().parseToSingle(response.message)
                onSuccess.execute()
            } else {
                onFail.execute(response.message)
            }
        }
    }

    /**
     * Sends the optional second-user and child fields for non-wedding events. The gender flag is
     * filtered on null and the texts on empty. event_type is added last and always sent.
     */
    @Synchronized
    fun updateUser2NotWedding(isMale: Boolean?, user2Name: String?, user2Surname: String?, kidName: String?, eventType: Int, customEventName: String?, onSuccess: Action, onFail: TAction<String?>) {
        execute {
            val params = ParamBuilder()
            if (isMale != null) {
                params.addBoolean("user_2_is_male", isMale)
            }
            if (!user2Name.isNullOrEmpty()) {
                params.addText("user_2_name", user2Name)
            }
            if (!user2Surname.isNullOrEmpty()) {
                params.addText("user_2_surname", user2Surname)
            }
            if (!kidName.isNullOrEmpty()) {
                params.addText("kid_name", kidName)
            }
            if (!customEventName.isNullOrEmpty()) {
                params.addText("event_type_free_text", customEventName)
            }
            params.addInt("event_type", eventType)
            val response = performHTTPPost("events/me", params)
            if (response.isSuccess) {
                val currentUser: User = UserParser().parseToSingle(response.message)
                UserManager.currentUser = currentUser
                onSuccess.execute()
            } else {
                onFail.execute(response.message)
            }
        }
    }

    /**
     * Sends only the date and replaces the current user with the parsed response on success.
     */
    @Synchronized
    fun updateDate(date: Date, onSuccess: Action, onFail: TAction<String?>) {
        execute {
            val params = ParamBuilder()
            params.addDate("date", date)
            val response = performHTTPPost("events/me", params)
            if (response.isSuccess) {
                val currentUser: User = UserParser().parseToSingle(response.message)
                UserManager.currentUser = currentUser
                onSuccess.execute()
            } else {
                onFail.execute(response.message)
            }
        }
    }

    /**
     * Unlike the other methods, this one does not wrap its body in execute. Only the POST inside
     * the completion callback goes through execute. A null, empty or http-prefixed value starts
     * nothing, and neither callback is called.
     */
    @Synchronized
    fun updateThumbnail(thumbnailUrl: String?, onSuccess: Action?, onFail: TAction<String?>?) {
        if (!thumbnailUrl.isNullOrEmpty()) {
            if (!thumbnailUrl.lowercase().startsWith("http")) {
                val awsManager = AWSManager()
                val transferObserver: TransferObserver = awsManager.uploadFile(thumbnailUrl)
                Timber.d("transferObserver: $transferObserver")
                // The new thumbnail URL is posted only once the upload has completed
                transferObserver.setTransferListener(object : TransferListener {
                    override fun onStateChanged(id: Int, state: TransferState) {
                        if (TransferState.COMPLETED == state) {
                            execute {
                                val params = ParamBuilder()
                                // Reads imageUrl from the same AWSManager instance that performed
                                // the upload, so the URL posted is the one that belongs to this
                                // transfer.
                                params.addText("thumb_url", awsManager.imageUrl)
                                val response = performHTTPPost("events/me", params)
                                if (response.isSuccess) {
                                    UserManager.currentUser = UserParser().parseToSingle(response.message)
                                    onSuccess?.execute()
                                } else {
                                    onFail?.execute(response.message)
                                }
                            }
                        }
                    }

                    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {}
                    // An upload error is logged and passed to onFail with its message.
                    override fun onError(id: Int, e: Exception?) {
                        Timber.e("Exception while uploading to Amazon:   " + e?.message)
                        onFail?.execute(e?.message)
                    }
                })
            }
        }
    }

    /**
     * location is always sent. date is added when non-null and address, under locality_address,
     * when non-empty.
     */
    @Synchronized
    fun updateLocation(location: String, address: String?, date: Date?, onSuccess: Action, onFail: TAction<String?>) {
        execute {
            val params = ParamBuilder()
            params.addText("location", location)
            if (date != null) {
                params.addDate("date", date)
            }
            if (!address.isNullOrEmpty()) {
                params.addText("locality_address", address)
            }
            val response = performHTTPPost("events/me", params)
            if (response.isSuccess) {
                val currentUser: User = UserParser().parseToSingle(response.message)
                UserManager.currentUser = currentUser
                onSuccess.execute()
            } else {
                onFail.execute(response.message)
            }
        }
    }

    /**
     * Sends the email together with the ads flag in one request, so the two are stored together.
     */
    @Synchronized
    fun updateEmail(email: String, isWithAds: Boolean, onSuccess: Action, onFail: TAction<String?>) {
        execute {
            val params = ParamBuilder()
            params.addText("email", email)
            params.addBoolean("is_ads_enabled", isWithAds)
            val response = performHTTPPost("events/me", params)
            if (response.isSuccess) {
                val currentUser: User = UserParser().parseToSingle(response.message)
                UserManager.currentUser = currentUser
                onSuccess.execute()
            } else {
                onFail.execute(response.message)
            }
        }
    }

    /**
     * Sends the same fields as updateEmail plus guests_to_email fixed at 1.
     */
    @Synchronized
    fun updateEmailFromPush(email: String, isWithAds: Boolean, onSuccess: Action, onFail: TAction<String?>) {
        execute {
            val params = ParamBuilder()
            params.addText("email", email)
            params.addBoolean("is_ads_enabled", isWithAds)
            // The value 1 is sent on every call, and no parameter of this method can change it.
            params.addInt("guests_to_email", 1)
            val response = performHTTPPost("events/me", params)
            if (response.isSuccess) {
                val currentUser: User = UserParser().parseToSingle(response.message)
                UserManager.currentUser = currentUser
                onSuccess.execute()
            } else {
                onFail.execute(response.message)
            }
        }
    }

    /**
     * Registers the device's push and version details. A success is only logged, and the current
     * user is not replaced, because the response body is not parsed.
     */
    @Synchronized
    fun postDevice(onSuccess: Action?, onFail: TAction<String?>?) {
        execute {
            val params = ParamBuilder()
            addDeviceInfoToParams(params)
            val response = performHTTPPost("events/me", params)
            if (response.isSuccess) {
                Timber.d("Post device - successful")
                onSuccess?.execute()
            } else {
                onFail?.execute(response.message)
            }
        }
    }

    /**
     * Appends the device fields to the given builder and returns nothing, so the caller's params
     * is filled in place.
     */
    private fun addDeviceInfoToParams(params: ParamBuilder) {
        // Reads UserManager.deviceToken when the request is built, so the token sent is whichever
        // one is stored at that moment.
        params.addText("device_token", UserManager.deviceToken)
        params.addText("device_type", "Android")
        // device_type "Android" and os_type 1 are constants, the same on every call.
        params.addInt("os_type", 1)
        // The OS version is sent as the numeric API level in text form, not as a release name.
        params.addText("os_version", Build.VERSION.SDK_INT.toString())
        // app_version carries the build's version code from BuildConfig, converted to text.
        params.addText("app_version", BuildConfig.VERSION_CODE.toString())
        Timber.d("device_token - " + UserManager.deviceToken)
    }

    /**
     * Every one of the eight parent fields is always sent, and a null argument becomes an empty
     * string. A parent left null is therefore sent as empty text rather than left out of the
     * request.
     */
    @Synchronized
    fun postParents(firstFatherName: String?, firstFatherSurname: String?,
                    firstMotherName: String?, firstMotherSurname: String?,
                    secondFatherName: String?, secondFatherSurname: String?,
                    secondMotherName: String?, secondMotherSurname: String?, onSuccess: Action?, onFail: TAction<String?>?) {
        execute {

            val params = ParamBuilder()
            params.addText("user1_f_name", firstFatherName ?: "")
            params.addText("user1_f_surname", firstFatherSurname ?: "")
            params.addText("user1_m_name", firstMotherName ?: "")
            params.addText("user1_m_surname", firstMotherSurname ?: "")
            params.addText("user2_f_name", secondFatherName ?: "")
            params.addText("user2_f_surname", secondFatherSurname ?: "")
            params.addText("user2_m_name", secondMotherName ?: "")
            params.addText("user2_m_surname", secondMotherSurname ?: "")

            val response = performHTTPPost("events/me", params)
            if (response.isSuccess) {
                // On success, the response is parsed and the current user replaced only when an
                // onSuccess callback was given. onFail is still called for a failed response even
                // when onSuccess is null.
                if (onSuccess != null) {
                    val currentUser: User = UserParser().parseToSingle(response.message)
                    UserManager.currentUser = currentUser
                    onSuccess.execute()
                }
            } else {
                onFail?.execute(response.message)
            }
        }
    }

    @Synchronized
    fun postRemovePhoto(onSuccess: Action?, onFail: TAction<String?>?) {
        execute {

            val params = ParamBuilder()
            // Sending thumb_url as an empty string is how the photo is removed. No upload or
            // AWSManager call is involved.
            params.addText("thumb_url", "")

            val response = performHTTPPost("events/me", params)
            if (response.isSuccess) {
                if (onSuccess != null) {
                    val currentUser: User = UserParser().parseToSingle(response.message)
                    UserManager.currentUser = currentUser
                    onSuccess.execute()
                }
            } else {
                onFail?.execute(response.message)
            }
        }
    }

    /**
     * Business counterpart of request, with no thumbnail handling. The names and the email are
     * sent when non-null, even if empty. The event name, company name and address are sent only
     * when non-empty.
     */
    @Synchronized
    fun postBusinessProfile(date: Date?, user1Name: String?, user1Surname: String?, user2Name: String?, user2Surname: String?, email: String?, address: String?, eventName: String?, companyName: String?, onSuccess: Action?, onFail: TAction<String?>?) {
        execute {
            val params = ParamBuilder()
            if (date != null) {
                params.addDate("date", date)
            }
            if (user1Name != null) {
                params.addText("user_1_name", user1Name)
            }
            if (user1Surname != null) {
                params.addText("user_1_surname", user1Surname)
            }
            if (user2Name != null) {
                params.addText("user_2_name", user2Name)
            }
            if (user2Surname != null) {
                params.addText("user_2_surname", user2Surname)
            }
            if (email != null) {
                params.addText("email", email)
            }
            // eventName is stored under event_type_free_text, the key for the custom event label.
            if (!eventName.isNullOrEmpty()) {
                params.addText("event_type_free_text", eventName)
            }
            if (!companyName.isNullOrEmpty()) {
                params.addText("company_name", companyName)
            }
            if (!address.isNullOrEmpty()) {
                params.addText("locality_address", address)
            }
            val response = performHTTPPost("events/me", params)
            if (response.isSuccess) {
                val currentUser: User = UserParser().parseToSingle(response.message)
                UserManager.currentUser = currentUser
                onSuccess?.execute()
            } else {
                onFail?.execute(response.message)
            }
        }
    }
}
