package ai.magnifier.ui

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

/**
 * Collection of Utility functions
 */
public class MagnifierUtils {
    companion object instance {

        public fun readAsset(context: Context, path: String): String {
            val fileContent: StringBuilder = StringBuilder()
            try {
                try {
                    val `is`: InputStream = context.assets.open(path)
                    val reader: BufferedReader = BufferedReader(
                        InputStreamReader(`is`, "UTF-8")
                    )
                    // use closes the reader, and the stream under it, on an error too.
                    reader.use {
                        while (true) {
                            // readLine strips line terminators, and each line is re-joined with
                            // "\n". A non-empty result therefore always ends in "\n".
                            val buffer: String? = reader.readLine()
                            if (buffer == null) {
                                break
                            }
                            fileContent.append(buffer)
                            fileContent.append("\n")
                        }
                    }
                } catch (e: IOException) {
                    // On a read error, the text read so far is still returned.
                    e.printStackTrace()
                }
            } catch (e: Throwable) {
                // Any other failure returns what has been read so far
            }
            return fileContent.toString()
        }

        public fun logMessage(tag: String, log: String) {
            // Does nothing with the message
        }

        /**
         * This method converts dp unit to equivalent pixels, depending on device density.
         *
         * @param context      Context to get resources and device specific display metrics
         * @param dp           A value in dp (density independent pixels) unit. Which we need to convert into pixels
         * @return An int value to represent px equivalent to dp depending on device density
         */
        public fun dpToPx(context: Context, dp: Float): Int {
            val r: Resources = context.getResources()
            // Adding 0.5 before truncating rounds to nearest for non-negative results. For
            // example, 10dp at density 2.625 gives 26.25 + 0.5 = 26.75, so 26.
            val px: Int = (1.0f * dp * r.displayMetrics.density + 0.5f).toInt() // +0.5 to round
            return px
        }

        /**
         * Returns screen width in the current orientation
         * @param context
         */
        public fun getScreenWidth(context: Context): Int {
            val wm: WindowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val metric: DisplayMetrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(metric)
            return metric.widthPixels
        }

        /**
         * Returns yyyyMMddHHmmss time format.
         */
        public fun getTimestamp(): String {
            // Uses the default locale and time zone, as getDateTime does.
            val timeStamp: String = SimpleDateFormat("yyyyMMddHHmmss").format(Date())
            return timeStamp
        }

        /**
         * Returns the device ID, or an empty string if the permission is missing or on any error.
         */
        public fun getDeviceId(context: Context): String {
            try {
                val tm: TelephonyManager =
                    context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_PHONE_STATE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // This is reached only when READ_PHONE_STATE is granted. Any exception falls
                    // through to "".
                    return tm.deviceId
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return ""
        }

        /**
         * Returns yyyy-MM-dd HH:mm:ss time format.
         */
        public fun getDateTime(): String {
            val timeStamp: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            return timeStamp
        }

        /**
         * Generates or gets an ID to be used as registration ID
         * @param context
         * @return The generated or retrieved ID
         */
        public fun getOrCreateId(context: Context): String {
            // The device ID comes first, then the stored ID, then a new random one. Only the
            // random ID is stored, so a stored ID is used only while no device ID is available.
            var id: String = getDeviceId(context)

            if (TextUtils.isEmpty(id)) {
                id = getStoredId(context)
            }
            if (TextUtils.isEmpty(id)) {
                id = generateRandomId()

                storeId(context, id)
            }

            return id
        }

        /**
         * Generates a random identifications string
         * @return the generated string
         */
        private fun generateRandomId(): String {
            val rand: Random = Random()
            // The random long is hashed so the ID has the same 32-hex-character form as other md5
            // output.
            return md5(rand.nextLong().toString())
        }

        /**
         * Generate a MD5 string according to the given string
         * @param string     The string to create the MD5 from it
         * @return      The generated string
         */
        public fun md5(string: String): String {
            // Empty input returns "" and is never hashed.
            if (TextUtils.isEmpty(string)) return ""
            try { // Create MD5 Hash
                val digest: MessageDigest = MessageDigest.getInstance("MD5")
                // Kotlin's toByteArray uses UTF-8, so the hash depends on that encoding.
                val messageDigest: ByteArray = digest.digest(string.toByteArray())
                // Create Hex String
                var hexString: String = ""
                for (aMessageDigest in messageDigest) {
                    // Masking with 0xFF stops negative bytes from sign-extending to ffffffxx. The
                    // loop below pads single digits, so 0x0a becomes "0a" and the result is always
                    // 32 hex characters.
                    var h: String = Integer.toHexString(0xFF and aMessageDigest.toInt())
                    while (h.length < 2) h = "0$h"
                    hexString += h
                }
                return hexString
            } catch (e: java.security.NoSuchAlgorithmException) {
                e.printStackTrace()
            }

            return ""
        }

        /**
         * Gets the stored generated ID form the SharedPreferences if any. Otherwise it returns empty string.
         * @param context
         * @return the generate ID if found. Otherwise empty string.
         */
        private fun getStoredId(context: Context): String {
            val preferences: SharedPreferences =
                context.getSharedPreferences("preference", Context.MODE_PRIVATE)

            // The elvis handles a null from the platform call. The "" default already covers a
            // missing key.
            val idString: String =
                preferences.getString("PREFERENCES_KEY_GEN_IDENTIFIER", "") ?: return ""

            return idString
        }

        /**
         * Stores a provided string as generated ID
         * @param context
         * @param id
         */
        private fun storeId(context: Context, id: String) {
            val preferences: SharedPreferences =
                context.getSharedPreferences("preference", Context.MODE_PRIVATE)

            // apply() writes asynchronously, so the ID is returned before it is certainly on disk.
            preferences.edit().putString("PREFERENCES_KEY_GEN_IDENTIFIER", id).apply()
        }

        /**
         * Puts the given zoom value in the app preferences
         * @param context
         */
        public fun setZoomValue(context: Context, zoomValue: Float) {
            val preferences: SharedPreferences =
                context.getSharedPreferences("preference", Context.MODE_PRIVATE)

            preferences.edit().putFloat("PREFERENCES_KEY_RECORD_ZOOM_VALUE", zoomValue).apply()
        }

        /**
         * Returns the stored zoom value if any. Otherwise 0.0 is returned
         */
        public fun getZoomValue(context: Context): Float {
            val preferences: SharedPreferences =
                context.getSharedPreferences("preference", Context.MODE_PRIVATE)
            // 0.0f here means no zoom value has been stored.
            return preferences.getFloat("PREFERENCES_KEY_RECORD_ZOOM_VALUE", 0.0f)
        }

        /**
         * Sets zoom switch States Such if it off or on
         * @param context
         * @param on
         */
        public fun setZoomSwitchState(context: Context, on: Boolean) {
            val preferences: SharedPreferences =
                context.getSharedPreferences("preference", Context.MODE_PRIVATE)
            preferences.edit()
                .putBoolean("PREFERENCES_KEY_RECORD_ZOOM_VALUE_SWITCH_STATE", on).apply()
        }

        /**
         * Returns zoom switch states Such if it off or on
         * @param context
         */
        public fun getZoomSwitchState(context: Context): Boolean {
            val preferences: SharedPreferences =
                context.getSharedPreferences("preference", Context.MODE_PRIVATE)
            return preferences.getBoolean("PREFERENCES_KEY_RECORD_ZOOM_VALUE_SWITCH_STATE", false)
        }

        /**
         * Entry i is (int)(255 * (i/255)^gamma) in the top byte. For gamma 2.0 and i = 128 that is
         * (int)64.25 = 64, so 0x40000000. Returns 2560 ints and never null.
         */
        public fun buildGammaTable(gamma: Double): IntArray? {
            /*
             * This method builds and returns a 10x256 table given a "gamma" value.
             * Entry i holds (int)(255 * (i/255) ^ gamma) shifted into the alpha byte,
             * with 0 at i = 0 and 0xFF at i = 255.
             */
            val table: IntArray = IntArray(256)
            // Both ends are set directly, so 0 and 255 map exactly whatever the gamma.
            table[0] = 0
            // 0xFF000000 does not fit in an Int literal, so it is a Long converted to Int, leaving
            // only the top byte set.
            table[255] = 0xFF000000.toInt()

            // 1 <= i <= 254
            for (i in 1..254) {
                // shl 24 moves the 0..255 result into the top byte. Results of 128 or more make
                // the Int negative.
                table[i] = (255.0 * Math.pow((i / 255.0), gamma)).toInt() shl 24
            }

            val repeatedTable: IntArray = IntArray(10 * 256)
            // Repeats the 256 entries ten times
            for (k in 0..9) {
                for (j in 0..255) {
                    // Copy k starts at offset k*256, so entry j of copy k sits at index k*256 + j.
                    repeatedTable[k * 256 + j] = table[j]
                }
            }
            return repeatedTable
        }

    }
}
