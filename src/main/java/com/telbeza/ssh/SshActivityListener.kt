package com.telbeza.ssh

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener

/**
 * Answers SSHModule.prepareVpn's consent request with whether the user allowed the VPN.
 */
class SshActivityListener(private val module: SSHModule) : ActivityEventListener {

    companion object {
        private const val VPN_REQUEST_CODE = 24
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != VPN_REQUEST_CODE) return
        val promise = module.vpnPermissionPromise
        module.vpnPermissionPromise = null
        promise?.resolve(resultCode == Activity.RESULT_OK)
    }
}
