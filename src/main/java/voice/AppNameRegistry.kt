/*
 * Holds one name per process; each register overwrites it, null included.
 */
package voice

/**
 * Keeps the app name from the last push message.
 */
object AppNameRegistry {

    private var appName: String? = null

    fun register(name: String?) {
        appName = name
    }

    fun getAppName(): String? = appName
}
