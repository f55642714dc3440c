/*
 * Fills text fields with device, OS, network, display, sensor, storage, CPU and battery details,
 * and lets the user collapse each section. onCreate inflates the layout, sets context and binds
 * every field once. Battery fields are read from the activity's intent, which batteryReceiver
 * swaps for each battery-changed broadcast while registered between onCreate and onDestroy. Device
 * name, model and code name arrive later through the DeviceName callback into onDeviceInfoLoaded.
 * The companion functions take the activity as a parameter and forward clicks, that callback and
 * battery text requests to it.
 */
package com.zentelix.deviceowner.activities

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zentelix.deviceowner.R
import com.zentelix.deviceowner.utils.SessionManager
import com.zentelix.deviceowner.utils.UsefulUtils

import java.io.File

import unnamed.DeviceInfo
import com.jaredrummler.android.device.DeviceName
import unnamed.NetworkInfoHelper

class DeviceInfoActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before bindDeviceInfo. Both bindDeviceInfo and getBatteryCapacityText
     * read it, so calling either earlier throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    lateinit var sessionManager: SessionManager

    /**
     * Refreshes every battery field on power connect, power disconnect and battery-changed
     * broadcasts. The text helpers read the activity's intent, so a battery-changed broadcast
     * becomes that intent first; a power broadcast carries no battery extras and keeps the last one.
     */
    val batteryReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
            // battery state at once and the fields fill in shortly after onCreate.
            if (intent.action == Intent.ACTION_BATTERY_CHANGED) setIntent(intent)
            findViewById<TextView>(R.id.tv_battery_health).text = getBatteryHealthOf(this@DeviceInfoActivity)
            findViewById<TextView>(R.id.tv_battery_per).text = getBatteryLevelOf(this@DeviceInfoActivity)
            findViewById<TextView>(R.id.tv_battery_plugged).text = getPluggedOf(this@DeviceInfoActivity)
            findViewById<TextView>(R.id.tv_charging_status).text = getChargingStatusOf(this@DeviceInfoActivity)
            findViewById<TextView>(R.id.tv_technology).text = getTechnologyOf(this@DeviceInfoActivity)
            findViewById<TextView>(R.id.tv_temperature).text = getTemperatureOf(this@DeviceInfoActivity)
            findViewById<TextView>(R.id.tv_battery_voltage).text = getVoltageOf(this@DeviceInfoActivity)
            findViewById<TextView>(R.id.tv_battery_capacity).text = getBatteryCapacityOf(this@DeviceInfoActivity)
        }
    }

    companion object {
        /**
         * Switches the section between VISIBLE and GONE. Any other state, such as INVISIBLE,
         * counts as hidden and becomes VISIBLE. The view argument is ignored.
         */
        fun toggleNetworkInfo(activity: DeviceInfoActivity, view: View?) {
            if (activity.findViewById<LinearLayout>(R.id.ll_network_info).visibility == View.VISIBLE) {
                activity.findViewById<LinearLayout>(R.id.ll_network_info).visibility = View.GONE
            } else {
                activity.findViewById<LinearLayout>(R.id.ll_network_info).visibility = View.VISIBLE
            }
        }

        /**
         * Same VISIBLE/GONE switch as toggleNetworkInfo, applied to the battery section.
         */
        fun toggleBatteryInfo(activity: DeviceInfoActivity, view: View?) {
            if (activity.findViewById<LinearLayout>(R.id.ll_battery_info).visibility == View.VISIBLE) {
                activity.findViewById<LinearLayout>(R.id.ll_battery_info).visibility = View.GONE
            } else {
                activity.findViewById<LinearLayout>(R.id.ll_battery_info).visibility = View.VISIBLE
            }
        }

        /**
         * Same VISIBLE/GONE switch, applied to the storage section.
         */
        fun toggleStorageInfo(activity: DeviceInfoActivity, view: View?) {
            if (activity.findViewById<LinearLayout>(R.id.ll_storage).visibility == View.VISIBLE) {
                activity.findViewById<LinearLayout>(R.id.ll_storage).visibility = View.GONE
            } else {
                activity.findViewById<LinearLayout>(R.id.ll_storage).visibility = View.VISIBLE
            }
        }

        /**
         * Unlike the other toggles, this one hides or shows the sensor TextView itself rather than
         * a container layout.
         */
        fun toggleSensorInfo(activity: DeviceInfoActivity, view: View?) {
            if (activity.findViewById<TextView>(R.id.tv_sensor_info).visibility == View.VISIBLE) {
                activity.findViewById<TextView>(R.id.tv_sensor_info).visibility = View.GONE
            } else {
                activity.findViewById<TextView>(R.id.tv_sensor_info).visibility = View.VISIBLE
            }
        }

        /**
         * Same VISIBLE/GONE switch, applied to the CPU section.
         */
        fun toggleCpuInfo(activity: DeviceInfoActivity, view: View?) {
            if (activity.findViewById<LinearLayout>(R.id.ll_cpu_info).visibility == View.VISIBLE) {
                activity.findViewById<LinearLayout>(R.id.ll_cpu_info).visibility = View.GONE
            } else {
                activity.findViewById<LinearLayout>(R.id.ll_cpu_info).visibility = View.VISIBLE
            }
        }

        /**
         * The exception is never inspected: any null deviceInfo, whether the lookup failed or not,
         * puts "-" in all three fields.
         */
        fun onDeviceInfoLoaded(
            activity: DeviceInfoActivity,
            deviceInfo: DeviceName.DeviceInfo?,
            exception: Exception?
        ) {
            if (deviceInfo != null) {
                activity.findViewById<TextView>(R.id.tv_device_name).text = deviceInfo.name
                activity.findViewById<TextView>(R.id.tv_model).text = deviceInfo.model
                activity.findViewById<TextView>(R.id.tv_code_name).text = deviceInfo.codename
            } else {
                activity.findViewById<TextView>(R.id.tv_device_name).text = "-"
                activity.findViewById<TextView>(R.id.tv_model).text = "-"
                activity.findViewById<TextView>(R.id.tv_code_name).text = "-"
            }
        }

        /**
         * Closes the screen; the view argument is unused.
         */
        fun onBackClick(activity: DeviceInfoActivity, view: View?) {
            activity.finish()
        }

        /**
         * Each of these wrappers forwards to the matching instance method on the given activity
         * and adds no logic of its own.
         */
        fun getBatteryCapacityOf(activity: DeviceInfoActivity): String {
            return activity.getBatteryCapacityText()
        }

        fun getChargingStatusOf(activity: DeviceInfoActivity): String {
            return activity.getChargingStatusText()
        }

        fun getBatteryHealthOf(activity: DeviceInfoActivity): String {
            return activity.getBatteryHealthText()
        }

        fun getBatteryLevelOf(activity: DeviceInfoActivity): String {
            return activity.getBatteryLevelText()
        }

        fun getPluggedOf(activity: DeviceInfoActivity): String {
            return activity.getPluggedText()
        }

        fun getTechnologyOf(activity: DeviceInfoActivity): String {
            return activity.getTechnologyText()
        }

        fun getTemperatureOf(activity: DeviceInfoActivity): String {
            return activity.getTemperatureText()
        }

        fun getVoltageOf(activity: DeviceInfoActivity): String {
            return activity.getVoltageText()
        }
    }

    /**
     * Joins sensor names one per line with no trailing newline, and trimIndent strips common
     * indentation and blank first and last lines from each name. If the service lookup or list
     * access throws, whatever was collected so far is returned, possibly an empty string.
     */
    fun getSensorNames(): String {
        val names = StringBuilder()
        try {
            val sensorManager: SensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
            val sensors = sensorManager.getSensorList(Sensor.TYPE_ALL)
            run {
                var index = 0
                val size = sensors.size
                while (index < size) {
                    val name = sensors[index].name
                    if (names.isNotEmpty()) names.append("\n")
                    names.append(name.trimIndent())
                    index++
                }
            }
        } catch (e: Exception) {
        }
        return names.toString()
    }

    /**
     * Makes the back icon and title visible and sets the title text.
     */
    fun setupToolbar() {
        findViewById<ImageView>(R.id.iv_toolbar_back).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_toolbar_title).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_toolbar_title).text = getString(R.string.nav_item_system_info)
    }

    @SuppressLint("HardwareIds", "SetTextI18n")
    fun bindDeviceInfo() {
        requestDeviceInfo()

        findViewById<TextView>(R.id.tv_manufacturer).text = Build.MANUFACTURER
        try {
            // Reading ANDROID_ID can throw; the field then shows "-".
            findViewById<TextView>(R.id.tv_device_id).text = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            findViewById<TextView>(R.id.tv_device_id).text = "-"
        }
        findViewById<TextView>(R.id.tv_serial_number).text = DeviceInfo.getSerialNumber()

        findViewById<TextView>(R.id.tv_version).text = UsefulUtils.getApiLevel()
        findViewById<TextView>(R.id.tv_build).text = Build.DISPLAY
        findViewById<TextView>(R.id.tv_kernel).text = System.getProperty("os.version")
        // Reads the isDeviceRooted getter, which may start up to three processes and wait on each
        // in turn.
        findViewById<TextView>(R.id.tv_rooted).text = if (isDeviceRooted) getString(R.string.yes) else getString(R.string.no)
        findViewById<TextView>(R.id.tv_cpu_info).text = getCpuInfo()

        findViewById<TextView>(R.id.tv_connected_via).text = NetworkInfoHelper.getConnectionType(context)
        findViewById<TextView>(R.id.tv_mac_address).text = NetworkInfoHelper.getMacAddress("wlan0")
        findViewById<TextView>(R.id.tv_ip_address_v4).text = NetworkInfoHelper.getIpAddress(true)
        findViewById<TextView>(R.id.tv_ip_address_v6).text = NetworkInfoHelper.getIpAddress(false)

        val displayMetrics = resources.displayMetrics
        val height = displayMetrics.heightPixels
        val width = displayMetrics.widthPixels
        // Width comes first, e.g. "1080 x 2340 pixels". These metrics follow the current
        // orientation, so rotating swaps the numbers.
        findViewById<TextView>(R.id.tv_resolution).text = width.toString() + " x " + height.toString() + " pixels"
        findViewById<TextView>(R.id.tv_density_scaling).text = displayMetrics.density.toString()
        findViewById<TextView>(R.id.tv_dpi).text = displayMetrics.densityDpi.toString()
        findViewById<TextView>(R.id.tv_pixel_inch_x).text = displayMetrics.xdpi.toString()
        findViewById<TextView>(R.id.tv_pixel_inch_y).text = displayMetrics.ydpi.toString()

        findViewById<TextView>(R.id.tv_sensor_info).text = getSensorNames()

        findViewById<TextView>(R.id.tv_internal_storage).text = UsefulUtils.internalStorage()
        findViewById<TextView>(R.id.tv_external_storage).text = UsefulUtils.externalStorage()

        findViewById<TextView>(R.id.tv_battery_health).text = getBatteryHealthText()
        findViewById<TextView>(R.id.tv_battery_per).text = getBatteryLevelText()
        findViewById<TextView>(R.id.tv_battery_plugged).text = getPluggedText()
        findViewById<TextView>(R.id.tv_charging_status).text = getChargingStatusText()
        findViewById<TextView>(R.id.tv_technology).text = getTechnologyText()
        findViewById<TextView>(R.id.tv_temperature).text = getTemperatureText()
        findViewById<TextView>(R.id.tv_battery_voltage).text = getVoltageText()
        findViewById<TextView>(R.id.tv_battery_capacity).text = getBatteryCapacityText()
    }

    fun setupClickListeners() {
        findViewById<ImageView>(R.id.iv_toolbar_back).setOnClickListener { view: View? -> onBackClick(this, view) }
        findViewById<ImageView>(R.id.iv_network_info).setOnClickListener { view: View? -> toggleNetworkInfo(this, view) }
        findViewById<ImageView>(R.id.iv_battery_info).setOnClickListener { view: View? -> toggleBatteryInfo(this, view) }
        findViewById<ImageView>(R.id.iv_storage_info).setOnClickListener { view: View? -> toggleStorageInfo(this, view) }
        findViewById<ImageView>(R.id.iv_sensor_info).setOnClickListener { view: View? -> toggleSensorInfo(this, view) }
        findViewById<ImageView>(R.id.iv_cpu_info).setOnClickListener { view: View? -> toggleCpuInfo(this, view) }
    }

    /**
     * Recomputed on every read. The checks run in order and stop at the first hit: build tags
     * containing "test-keys", then Superuser.apk on the system partition, then the which commands.
     */
    val isDeviceRooted: Boolean
        get() {
            val buildTags = Build.TAGS
            if (buildTags != null && buildTags.contains("test-keys")) {
                return true
            }
            try {
                // File.exists can throw a SecurityException; it is swallowed so the check falls
                // through to the commands.
                if (File("/system/app/Superuser.apk").exists()) {
                    return true
                }
            } catch (e: Exception) {
            }
            // execCommand returns true only when the command exits 0, which "which" does only when
            // it finds su.
            return execCommand("/system/xbin/which su") || execCommand("/system/bin/which su") || execCommand(
                "which su"
            )
        }

    /**
     * Despite the name, returns an estimated full-charge capacity: the charge counter in
     * microampere-hours divided by the remaining percentage, times 100. For example, 2,000,000 µAh
     * at 50% gives 2,000,000 / 50 × 100 = 4,000,000 µAh.
     */
    fun getBatteryPercent(context: Context): Long {
        // 1. Get the Versatile BatteryManager System Service
        val batteryManager = context.getSystemService(BATTERY_SERVICE) as BatteryManager

        // 2. Get the Charge Counter
        val chargeCounter = batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)

        // 3. Get the Capacity
        val capacity = batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

        // 4. Calculate Percentage
        return (chargeCounter.toFloat() / capacity * 100).toLong()
    }

    /**
     * setContentView must precede every findViewById, and context must be set before
     * bindDeviceInfo. The receiver is registered last, after the first full bind.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_info)

        context = this
        sessionManager = SessionManager.getInstance(context)

        setupToolbar()
        bindDeviceInfo()
        setupClickListeners()

        val batteryFilter = IntentFilter()
        batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED)
        batteryFilter.addAction(Intent.ACTION_POWER_DISCONNECTED)
        batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED)
        // Paired with unregisterReceiver in onDestroy; without that pairing, the receiver would
        // outlive the activity.
        registerReceiver(batteryReceiver, batteryFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the receiver registered in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(batteryReceiver)
    }

    fun getBatteryCapacityText(): String {
        // Continuing the getBatteryPercent example, 4,000,000 becomes 4000 and shows "4000 mAh".
        // Zero or negative estimates, such as when the properties are unavailable, show "-".
        var capacity = getBatteryPercent(context)
        // The charge counter is in microampere-hours, so the estimate is too; shown in mAh.
        capacity /= 1000
        return if (capacity > 0) "$capacity mAh" else "-"
    }

    fun getBatteryHealthText(): String {
        // Health is reported only when the intent says a battery is present, so the launch intent,
        // which lacks "present", gives "-". A missing health extra defaults to 0, which matches no
        // constant and falls to "Unknown".
        var batteryHealth = if (intent.getBooleanExtra("present", false)) {
            when (intent.getIntExtra("health", 0)) {
                BatteryManager.BATTERY_HEALTH_COLD -> {
                    "Cold"
                }

                BatteryManager.BATTERY_HEALTH_DEAD -> {
                    "Dead"
                }

                BatteryManager.BATTERY_HEALTH_GOOD -> {
                    "Good"
                }

                BatteryManager.BATTERY_HEALTH_OVERHEAT -> {
                    "Over Heat"
                }

                BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> {
                    "Over Voltage"
                }

                BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> {
                    "Unspecified Failure Heat"
                }

                BatteryManager.BATTERY_HEALTH_UNKNOWN -> {
                    "Unknown"
                }

                else -> {
                    "Unknown"
                }
            }
        } else {
            "-"
        }
        return batteryHealth
    }

    fun getBatteryLevelText(): String {
        // Both extras default to -1, so a missing one gives "-". For example, level 3 with scale 5
        // gives 3 / 5 × 100 = 60, shown as "60 %". The fraction is truncated, so 199 of 200 shows
        // "99 %".
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val batteryLevel = if (level != -1 && scale != -1) {
            val progress = (level.toFloat() / scale.toFloat() * 100.0f).toInt()
            "$progress %"
        } else {
            "-"
        }
        return batteryLevel
    }

    fun getTechnologyText(): String {
        var technology = "-"
        // Falls back to "-" when the intent has no extras or when the technology string is null or
        // empty.
        if (intent.extras != null) {
            val myTechnology: String? = intent.extras!!.getString(BatteryManager.EXTRA_TECHNOLOGY)
            if (!TextUtils.isEmpty(myTechnology)) {
                technology = myTechnology.toString()
            }
        }
        return technology
    }

    fun getTemperatureText(): String {
        // The extra is in tenths of a degree Celsius, so 312 shows "31.2°C". A missing extra, zero
        // or a negative reading shows "-".
        val temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
        return if (temp > 0) "${temp / 10.0f}\u00b0C" else "-"
    }

    fun getVoltageText(): String {
        // Millivolts are shown as received, e.g. 4123 gives "4123 mV". Zero or a missing extra
        // gives "-".
        val volt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)
        return if (volt > 0) "$volt mV" else "-"
    }

    /**
     * Reads the command's output in 1024-byte chunks, decoding each chunk as UTF-8 and appending
     * it. If starting or reading fails, the stack trace is printed and the text read so far is
     * returned, possibly empty.
     */
    fun getCpuInfo(): String {
        var cpuInfo = ""
        val command = arrayOf("/system/bin/cat", "/proc/cpuinfo")
        val buffer = ByteArray(1024)
        var process: Process? = null
        try {
            process = ProcessBuilder(*command).start()
            val inputStream = process.inputStream
            var count = inputStream.read(buffer)
            while (count != -1) {
                cpuInfo = cpuInfo + String(buffer, 0, count, Charsets.UTF_8)
                count = inputStream.read(buffer)
            }
            inputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Destroying the process also closes its streams, the one a failed read left open too.
            process?.destroy()
        }
        return cpuInfo
    }

    /**
     * exec splits the string on whitespace and runs the program directly, not through a shell.
     * waitFor blocks the calling thread until the process exits. Any exception, including a
     * missing binary or a null or empty command, yields false.
     */
    fun execCommand(command: String?): Boolean {
        return try {
            val process = Runtime.getRuntime().exec(command)
            val found = process.waitFor() == 0
            process.destroy()
            found
        } catch (e: Exception) {
            false
        }
    }

    /**
     * A missing status (-1) and BATTERY_STATUS_NOT_CHARGING both fall to the else branch and read
     * "Discharging". That is also what the launch intent shows before the first battery broadcast.
     */
    fun getChargingStatusText(): String {
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val chargingStatus = when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING -> {
                "Charging"
            }

            BatteryManager.BATTERY_STATUS_FULL -> {
                "Full"
            }

            BatteryManager.BATTERY_STATUS_UNKNOWN -> {
                "Unknown"
            }

            else -> {
                "Discharging"
            }
        }
        return chargingStatus
    }

    fun getPluggedText(): String {
        // A missing extra defaults to 0, meaning unplugged, and reads "None". Any plug type other
        // than the three listed also reads "None".
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        val pluggedType = when (plugged) {
            BatteryManager.BATTERY_PLUGGED_AC -> {
                "AC Main"
            }

            BatteryManager.BATTERY_PLUGGED_USB -> {
                "USB"
            }

            BatteryManager.BATTERY_PLUGGED_WIRELESS -> {
                "Wireless"
            }

            else -> {
                "None"
            }
        }
        return pluggedType
    }

    fun requestDeviceInfo() {
        // The lookup result comes back through the callback into onDeviceInfoLoaded, which writes
        // the name, model and code name fields after bindDeviceInfo has returned.
        DeviceName.with(this).request { deviceInfo: DeviceName.DeviceInfo?, exception: java.lang.Exception? -> onDeviceInfoLoaded(this, deviceInfo, exception) }
    }

}
