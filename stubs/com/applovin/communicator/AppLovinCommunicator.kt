// Stand-in for the AppLovin MAX ad SDK's communicator: one shared instance that keeps its
// subscribers per topic and hands each published message to the subscribers of its topic, as the
// ad SDK does when an ad pays. No ads are served here.
package com.applovin.communicator

import android.util.Log

class AppLovinCommunicator private constructor() {
    companion object {
        private val instance = AppLovinCommunicator()

        @JvmStatic
        fun getInstance(): AppLovinCommunicator = instance
    }

    private val subscribers = mutableMapOf<String, MutableList<AppLovinCommunicatorSubscriber>>()

    fun subscribe(subscriber: AppLovinCommunicatorSubscriber, topic: String) {
        Log.i("AppLovin", "subscribe ${subscriber.getCommunicatorId()} to $topic")
        subscribers.getOrPut(topic) { mutableListOf() }.add(subscriber)
    }

    fun unsubscribe(subscriber: AppLovinCommunicatorSubscriber, topic: String) {
        Log.i("AppLovin", "unsubscribe ${subscriber.getCommunicatorId()} from $topic")
        subscribers[topic]?.remove(subscriber)
    }

    fun publish(message: AppLovinCommunicatorMessage) {
        Log.i("AppLovin", "publish ${message.topic} data=${message.messageData}")
        subscribers[message.topic]?.toList()?.forEach { it.onMessageReceived(message) }
    }
}
