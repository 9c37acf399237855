/*
 * Publishes whether the device has a network, as a LiveData of Boolean. It listens only while it
 * has active observers: onActive posts the current state and then registers the listener suited to
 * the API level, and onInactive removes the same listener. Network callbacks post true or false
 * directly, while the broadcast path re-reads the active network each time.
 */
package com.drasavik.facebook.ui.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.lifecycle.LiveData

class ConnectionLiveData(private val context: Context) : LiveData<Boolean>() {

    /**
     * Initialized only on Lollipop and later; the pre-Lollipop paths never touch it.
     */
    private lateinit var networkCallback: ConnectionCallback

    /**
     * Used only by the pre-Lollipop broadcast receiver.
     */
    private val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            networkCallback = ConnectionCallback(this)
        }
    }

    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateConnectionState()
        }
    }

    override fun onActive() {
        super.onActive()
        // Posting first gives new observers the current state before any network event arrives.
        updateConnectionState()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Nougat and later follow the system default network. Lollipop through Marshmallow
            // register a request limited to cellular and Wi-Fi, and older releases fall back to
            // the connectivity broadcast.
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // support Lollipop and onwards
            val builder = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)

            val networkRequest = builder.build()
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        } else {
            // support Pre Lollipop
            context.registerReceiver(connectivityReceiver, intentFilter)
        }
    }

    override fun onInactive() {
        super.onInactive()
        // Mirrors onActive: both Lollipop-and-later branches registered the same callback, so one
        // unregister covers either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } else {
            context.unregisterReceiver(connectivityReceiver)
        }
    }

    fun updateConnectionState() {
        val activeNetwork = connectivityManager.activeNetworkInfo
        // A network that is still connecting already counts as connected.
        val isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting
        // postValue hands the value to the main thread; if several values are posted before
        // delivery, only the last reaches observers.
        postValue(isConnected)
    }

    /**
     * Maps network availability straight to true and loss to false, with no re-query of the active
     * network.
     */
    class ConnectionCallback(private val liveData: ConnectionLiveData): ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            liveData.postValue(true)
        }

        override fun onLost(network: Network) {
            liveData.postValue(false)
        }

    }



}
