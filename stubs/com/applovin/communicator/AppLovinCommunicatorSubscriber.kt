// Stand-in for the AppLovin MAX ad SDK's subscriber type (see AppLovinCommunicator.kt in this folder).
package com.applovin.communicator

interface AppLovinCommunicatorSubscriber {
    fun getCommunicatorId(): String
    fun onMessageReceived(appLovinCommunicatorMessage: AppLovinCommunicatorMessage?)
}
