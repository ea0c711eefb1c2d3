// The start: does Cordova's part and no more, under Robolectric. It builds an Activity, loads
// TorroRiaPlugin as Cordova does, then plays the actions file (-Dactions, default
// examples/actions.txt), one line each:
//   <action> <JSON array of arguments>   calls execute and prints its answer
//   LevelPlay <JSON object>              an impression from the LevelPlay ad SDK's stand-in
//   AppLovin <JSON object>               a revenue message from the AppLovin MAX ad SDK's stand-in
// All Log output is printed, so what reached each stand-in shows.
// Run: mvn -q test -Dtest=CordovaHost -Dactions=examples/actions.txt
import android.app.Activity
import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.torroria.cordova.TorroRiaPlugin
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CordovaHost {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val hostActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plugin = TorroRiaPlugin()
        plugin.cordova = object : CordovaInterface {
            override val activity: Activity = hostActivity
        }
        plugin.pluginInitialize()

        File(System.getProperty("actions") ?: "examples/actions.txt").forEachLine { line ->
            val command = line.substringBefore(' ').trim()
            val argument = line.substringAfter(' ', "").trim()
            if (command.isEmpty() || command.startsWith("#")) return@forEachLine
            println("> $command $argument")
            when (command) {
                "LevelPlay" -> JSONObject(argument).run {
                    LevelPlay.deliverImpression(LevelPlayImpressionData(
                        if (has("revenue")) getDouble("revenue") else null, optString("adNetwork", null),
                        optString("placement", null), optString("mediationAdUnitId", null), optString("adFormat", null)))
                }
                "AppLovin" -> JSONObject(argument).run {
                    val data = Bundle()
                    keys().forEach { key ->
                        val value = get(key)
                        if (value is Number) data.putDouble(key, value.toDouble()) else data.putString(key, value.toString())
                    }
                    AppLovinCommunicator.getInstance().publish(AppLovinCommunicatorMessage(data, "max_revenue_events"))
                }
                else -> {
                    val callback = CallbackContext()
                    val answer = try {
                        if (!plugin.execute(command, JSONArray(argument.ifEmpty { "[]" }), callback)) "unknown action"
                        else if (callback.succeeded == true) "success" else "error: ${callback.errorMessage}"
                    } catch (e: JSONException) {
                        "JSON error: ${e.message}"
                    }
                    println("< $command: $answer")
                }
            }
        }
    }
}
