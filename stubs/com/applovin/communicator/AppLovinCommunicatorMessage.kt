// Stand-in for the AppLovin MAX ad SDK's message (see AppLovinCommunicator.kt in this folder).
package com.applovin.communicator

import android.os.Bundle

class AppLovinCommunicatorMessage(val messageData: Bundle, val topic: String)
