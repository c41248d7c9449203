package com.norrinor.networkquality

import android.widget.EditText

/**
 * Holds the inputs and activity for a deferred call. The argument order must match the
 * MainActivity method it calls.
 */
class SaveSettingsAction(private val organizationInput: EditText, private val internalInput: EditText, private val publicInput: EditText, private val dnsInput: EditText, private val activity: MainActivity, private val downloadInput: EditText, private val uploadInput: EditText) : () -> Any? {
    override fun invoke(): Any? {
        return MainActivity.saveSettings(organizationInput, internalInput, publicInput, dnsInput, activity, downloadInput, uploadInput)
    }
}
