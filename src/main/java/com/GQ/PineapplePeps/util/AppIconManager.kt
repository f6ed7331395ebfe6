/*
 * Switches the app's launcher icon by enabling one activity-alias component per icon and disabling
 * the rest. It remembers the choice as an id under a key in a private SharedPreferences file.
 * currentIcon reads that id and falls back to the purple/orange entry. setIcon flips the component
 * states, stores the new id and, when given an Activity, refreshes the Recents entry.
 * applyTaskDescription puts the same icon's system resource into the task description, and every
 * lookup and alias toggle walks the icons list.
 */
package com.GQ.PineapplePeps.util

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.util.Log
import com.GQ.PineapplePeps.MainActivity
import com.GQ.PineapplePeps.R
import kotlin.text.substringBeforeLast

/** Launcher icon theme. */
object AppIconManager {

    /**
     * Grouping used by iconsFor; its label is the first half of contentDescription.
     */
    enum class IconFamily(val label: String) {
        MEDICAL_NEON("Medical Neon")
    }

    enum class IconColor(
        val label: String,
        val primaryArgb: Long,
        val secondaryArgb: Long,
    ) {
        PURPLE_ORANGE("Purple / Orange", 0xFF9B2FFF, 0xFFFF8A00),
        BLUE_LIME("Blue / Lime", 0xFF168CFF, 0xFFB4FF00),
        VIOLET_TEAL("Violet / Teal", 0xFF9B2FFF, 0xFF00DDB7),
        LIME_PURPLE("Lime / Purple", 0xFFB4FF00, 0xFFC12FFF),
    }

    data class AppIcon(
        val id: String,
        val aliasSuffix: String,
        val family: IconFamily,
        val color: IconColor,
        val previewRes: Int,
        val systemRes: Int,
    ) {
        /**
         * For BLUE_LIME this yields "Medical Neon, Blue / Lime".
         */
        val contentDescription: String
            get() = "${family.label}, ${color.label}"
    }

    private const val PREFS = "pineapple_meta"
    private const val KEY_CURRENT_ICON = "current_app_icon"
    private const val TAG = "AppIconManager"

    /**
     * Each aliasSuffix is appended to MainActivity's package to name the component that is toggled
     * for that icon.
     */
    val icons = listOf(
        AppIcon(
            id = "MEDICAL_NOVA_TRANSPARENT",
            aliasSuffix = ".IconMedicalNovaTransparent",
            family = IconFamily.MEDICAL_NEON,
            color = IconColor.PURPLE_ORANGE,
            previewRes = R.mipmap.pp_medical_purple_orange,
            systemRes = R.mipmap.pp_system_purple_orange,
        ),
        AppIcon(
            id = "MEDICAL_BLUE_LIME",
            aliasSuffix = ".IconMedicalBlueLime",
            family = IconFamily.MEDICAL_NEON,
            color = IconColor.BLUE_LIME,
            previewRes = R.mipmap.pp_medical_blue_lime,
            systemRes = R.mipmap.pp_system_blue_lime,
        ),
        AppIcon(
            id = "MEDICAL_VIOLET_TEAL",
            aliasSuffix = ".IconMedicalVioletTeal",
            family = IconFamily.MEDICAL_NEON,
            color = IconColor.VIOLET_TEAL,
            previewRes = R.mipmap.pp_medical_violet_teal,
            systemRes = R.mipmap.pp_system_violet_teal,
        ),
        AppIcon(
            id = "MEDICAL_LIME_PURPLE",
            aliasSuffix = ".IconMedicalLimePurple",
            family = IconFamily.MEDICAL_NEON,
            color = IconColor.LIME_PURPLE,
            previewRes = R.mipmap.pp_medical_lime_purple,
            systemRes = R.mipmap.pp_system_lime_purple,
        ),
    )

    /**
     * Resolves to the first list entry; first would throw if no PURPLE_ORANGE entry were listed.
     */
    val defaultIcon: AppIcon = icons.first { it.color == IconColor.PURPLE_ORANGE }

    fun currentIcon(context: Context): AppIcon {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val storedId = prefs.getString(KEY_CURRENT_ICON, null)
        // A missing id, or one no longer in icons, falls through, and the default is then written
        // back so later reads find a listed id.
        storedId?.let { id ->
            icons.firstOrNull { it.id == id }?.let { return it }
        }
        prefs.edit().putString(KEY_CURRENT_ICON, defaultIcon.id).apply()
        return defaultIcon
    }

    fun iconsFor(family: IconFamily): List<AppIcon> =
        icons.filter { it.family == family }

    fun setIcon(context: Context, icon: AppIcon): Boolean {
        val pm = context.packageManager
        val pkg = context.packageName
        // Captured before switching so the catch block can restore it; currentIcon may itself
        // persist the default here.
        val previous = currentIcon(context)
        return try {
            // On API 33+ every alias state goes to the package manager in one batched call built
            // from the whole list.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The name is MainActivity's package plus the suffix:
                // "com.GQ.PineapplePeps.MainActivity" loses ".MainActivity" and gains
                // ".IconMedicalBlueLime", giving "com.GQ.PineapplePeps.IconMedicalBlueLime".
                val settings = icons.map { target ->
                    val component = ComponentName(
                        pkg,
                        "${MainActivity::class.java.name.substringBeforeLast('.')}${target.aliasSuffix}",
                    )
                    val state = if (target == icon) {
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    } else {
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    }
                    // DONT_KILL_APP keeps the running process alive while the component states
                    // change.
                    PackageManager.ComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP)
                }
                pm.setComponentEnabledSettings(settings)
            } else {
                // Enabling the target before disabling the others means there is no moment when
                // every alias is disabled.
                setComponentState(pm, pkg, icon, enabled = true)
                icons.filterNot { it == icon }.forEach { target ->
                    setComponentState(pm, pkg, target, enabled = false)
                }
            }
            // The preference is written only after the component changes returned without
            // throwing, and apply writes it asynchronously.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CURRENT_ICON, icon.id)
                .apply()
            (context as? Activity)?.let { applyTaskDescription(it, icon) }
            true
        } catch (error: Exception) {
            Log.e(TAG, "Unable to switch launcher icon to ${icon.id}", error)
            // Rollback re-enables the previous alias and, if a different icon was requested,
            // disables that one again; errors here are swallowed so the caller still gets false.
            runCatching {
                setComponentState(pm, pkg, previous, enabled = true)
                if (previous != icon) setComponentState(pm, pkg, icon, enabled = false)
            }
            false
        }
    }

    /**
     * Builds the same alias name as setIcon and sets that component enabled or disabled without
     * killing the app.
     */
    private fun setComponentState(
        pm: PackageManager,
        pkg: String,
        icon: AppIcon,
        enabled: Boolean,
    ) {
        val component = ComponentName(
            pkg,
            "${MainActivity::class.java.name.substringBeforeLast('.')}${icon.aliasSuffix}",
        )
        pm.setComponentEnabledSetting(
            component,
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }

    /**
     * The default argument reads the stored icon, so a call with only an activity uses the
     * persisted choice; failures inside runCatching are logged as a warning and not rethrown.
     */
    fun applyTaskDescription(
        activity: Activity,
        icon: AppIcon = currentIcon(activity),
    ) {
        val label = activity.getString(R.string.app_name)
        runCatching {
            val taskDescription = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                    ActivityManager.TaskDescription.Builder()
                        .setLabel(label)
                        .setIcon(icon.systemRes)
                        .setPrimaryColor(0xFF0A0C10.toInt())
                        .build()
                // API 28 to 32 accept the resource id directly.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                    ActivityManager.TaskDescription(
                        label,
                        icon.systemRes,
                        0xFF0A0C10.toInt(),
                    )
                else -> {
                    // Below API 28 the icon must be a Bitmap, so the drawable is rendered into a
                    // 64dp square, for example 128 px at density 2.0; a null drawable throws and
                    // is caught below.
                    val drawable = requireNotNull(activity.getDrawable(icon.systemRes))
                    val size = (64 * activity.resources.displayMetrics.density).toInt()
                    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                    drawable.setBounds(0, 0, size, size)
                    drawable.draw(Canvas(bitmap))
                    @Suppress("DEPRECATION")
                    ActivityManager.TaskDescription(
                        label,
                        bitmap,
                        0xFF0A0C10.toInt(),
                    )
                }
            }
            activity.setTaskDescription(taskDescription)
        }.onFailure { error ->
            Log.w(TAG, "Unable to update the Recent apps icon.", error)
        }
    }
}
