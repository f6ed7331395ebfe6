/*
 * Turns a backup JSON string into a TrackerBackup in two passes. First, parse checks the byte
 * size, the format version and each of the four record arrays, and normalizes every record to
 * enforce field rules and per-collection ID uniqueness. Then each record is normalized again and
 * decoded into its model class, and every shot's peptide must exist. normalize works on a deep
 * copy: it fills missing defaults, validates types and ranges, and returns the model's
 * re-serialized JSON. Every rule violation this code raises itself is an IllegalArgumentException
 * with a user-facing message.
 */
package com.GQ.PineapplePeps.data.repository

import com.GQ.PineapplePeps.data.model.DailyLog
import com.GQ.PineapplePeps.data.model.Peptide
import com.GQ.PineapplePeps.data.model.Settings
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.model.WeightEntry
import com.GQ.PineapplePeps.data.model.sanitized
import com.GQ.PineapplePeps.data.model.withSanitizedInjectionSites
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate
import kotlin.math.abs

/** Parses and validates JSON backups, normalizing every record before it is typed. */
object BackupCodec {
    /**
     * Per-collection cap, checked before any record in that array is normalized.
     */
    private const val MAX_RECORDS = 50_000
    /**
     * Measured on the UTF-8 encoding, so multi-byte characters count more than once toward the
     * limit.
     */
    const val MAX_BYTES = 10 * 1024 * 1024
    val gson = Gson()

    fun parse(json: String): TrackerBackup {
        // Runs before JsonParser, so oversized input is rejected without building a tree.
        if (json.toByteArray(Charsets.UTF_8).size > MAX_BYTES) {
            throw IllegalArgumentException("The backup exceeds 10 MB.")
        }
        // Valid JSON whose root is an array or primitive is rejected here.
        val root = JsonParser.parseString(json).takeIf { it.isJsonObject }?.asJsonObject
            ?: throw IllegalArgumentException("Choose a PineapplePeps JSON backup.")
        // A missing formatVersion means 0; a present one must be an integral number, so 1.5 fails
        // because asDouble 1.5 differs from asInt 1.
        val version = root["formatVersion"]?.let {
            if (!it.isJsonPrimitive || !it.asJsonPrimitive.isNumber || it.asDouble != it.asInt.toDouble()) {
                throw IllegalArgumentException("Invalid backup version.")
            }
            it.asInt
        } ?: 0
        // Only versions 0 and 1 are accepted; a negative version gets the same newer-version
        // message.
        if (version !in 0..1) throw IllegalArgumentException("This backup requires a newer PineapplePeps version.")
        listOf("peptides", "shots", "weights", "dailyLogs").forEach { key ->
            if (root[key]?.isJsonArray != true) throw IllegalArgumentException("The backup is missing its $key list.")
            if (root.getAsJsonArray(key).size() > MAX_RECORDS) throw IllegalArgumentException("Too many $key records in this backup.")
            val ids = mutableSetOf<String>()
            root.getAsJsonArray(key).forEach { value ->
                if (!value.isJsonObject) throw IllegalArgumentException("Invalid $key record.")
                // Any invalid record throws inside normalize; the normalized copy is used only for
                // its ID here.
                val id = normalize(key, value.asJsonObject)["id"].asString
                // IDs must be unique only within one collection, so a peptide and a shot may share
                // an ID.
                if (!ids.add(id)) throw IllegalArgumentException("Duplicate ID in $key.")
            }
        }
        val settings = root["settings"]?.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw IllegalArgumentException("The backup is missing settings.")
        // Settings are decoded only after normalize has validated them and filled in any defaults.
        val parsedSettings = gson.fromJson(normalize("settings", settings), Settings::class.java)
        val peptides = parseRecords<Peptide>(root, "peptides")
        val shots = parseRecords<Shot>(root, "shots")
        val peptideIds = peptides.mapTo(mutableSetOf()) { it.id }
        // Only shots have a cross-reference check; weights and daily logs stand alone.
        if (shots.any { it.peptideId !in peptideIds }) {
            throw IllegalArgumentException("Some shots refer to missing peptides. Include those peptide definitions in the backup.")
        }
        return TrackerBackup(
            peptides = peptides,
            shots = shots,
            weights = parseRecords(root, "weights"),
            dailyLogs = parseRecords(root, "dailyLogs"),
            settings = parsedSettings
        )
    }

    /**
     * The validation loop in parse has already confirmed that each element is an object; normalize
     * runs a second time here, so defaults are reapplied before decoding.
     */
    private inline fun <reified T : Any> parseRecords(root: JsonObject, key: String): List<T> =
        root.getAsJsonArray(key).map { gson.fromJson(normalize(key, it.asJsonObject), T::class.java) }

    fun normalize(collection: String, input: JsonObject): JsonObject {
        // Defaults are written into this copy, leaving the caller's tree unchanged between the
        // validation pass and parseRecords.
        val obj = input.deepCopy()
        if (collection != "settings") {
            val id = obj.text(collection, "id")
            // Record IDs must be non-blank, contain no '/', and be at most 512 characters long.
            if (id.isBlank() || id.contains('/') || id.length > 512) throw IllegalArgumentException("Invalid record ID.")
        }
        // Defaults to 0; it must also be non-negative, whole and no larger than the timestamp
        // ceiling.
        obj.number(collection, "lastModifiedMs", 0).timestamp()

        // Round-trips through Gson, so the result has the model's shape and keys that the class
        // does not declare are dropped.
        fun parsedAndBack(value: Any): JsonObject = gson.toJsonTree(value).asJsonObject
        return when (collection) {
            "peptides" -> {
                // Defaults apply only when a key is absent or null; a present value of the wrong
                // type still throws.
                obj.text(collection, "name", "Peptide"); obj.text(collection, "unit", "mg"); obj.text(collection, "frequency", "As needed")
                obj.text(collection, "colorHex", "#4EADC9"); obj.number(collection, "defaultDose", 0)
                obj.number(collection, "halfLifeHours", 4); obj.number(collection, "tmaxHours", 1)
                parsedAndBack(gson.fromJson(obj, Peptide::class.java).sanitized())
            }
            "shots" -> {
                // Only non-blank is checked here; parse later checks that the peptide exists.
                if (obj.text(collection, "peptideId").isBlank()) throw IllegalArgumentException("A shot requires a peptide.")
                // dose has no default and must be at least 0; the negative minimum lets
                // timestampMs reach before the epoch.
                obj.number(collection, "dose"); obj.number(collection, "timestampMs", min = -2_208_988_800_000.0).timestamp()
                obj.text(collection, "unit", "mg"); obj.text(collection, "site", ""); obj.text(collection, "sideEffects", ""); obj.text(collection, "notes", "")
                parsedAndBack(gson.fromJson(obj, Shot::class.java))
            }
            "weights" -> {
                // A minimum of Double.MIN_VALUE means strictly positive: 0 is rejected, but the
                // smallest positive double passes.
                obj.number(collection, "weightLbs", min = Double.MIN_VALUE); obj.number(collection, "timestampMs", min = -2_208_988_800_000.0).timestamp()
                obj.text(collection, "notes", "")
                parsedAndBack(gson.fromJson(obj, WeightEntry::class.java))
            }
            "dailyLogs" -> {
                // The date must be in ISO yyyy-MM-dd form; it is only checked, never rewritten.
                LocalDate.parse(obj.text(collection, "date"))
                obj.number(collection, "waterOz", 0); obj.number(collection, "proteinG", 0)
                val calories = obj.number(collection, "caloriesKcal", 0)
                // toInt saturates, so 3e9 would not round-trip; 2000.5 fails the whole-number
                // test.
                if (calories > Int.MAX_VALUE || calories != calories.toInt().toDouble()) {
                    throw IllegalArgumentException("Calories must be a whole number.")
                }
                obj.text(collection, "notes", "")
                parsedAndBack(gson.fromJson(obj, DailyLog::class.java))
            }
            "settings" -> {
                // Goals are optional, but an explicit null reaches number without a default and
                // throws.
                listOf("waterGoalOz", "proteinGoalG", "calorieGoal").forEach { key ->
                    if (obj.has(key)) {
                        val value = obj.number(collection, key, min = 0.0)
                        if (value > Int.MAX_VALUE || value != value.toInt().toDouble()) {
                            throw IllegalArgumentException("Goals must be whole numbers.")
                        }
                    }
                }
                // Unlike the goals, goalWeightLbs may be null; otherwise it must be strictly
                // positive.
                if (obj.has("goalWeightLbs") && !obj["goalWeightLbs"].isJsonNull) {
                    obj.number(collection, "goalWeightLbs", min = Double.MIN_VALUE)
                }
                // When present, these must be JSON booleans; null fails the primitive check.
                listOf("use24HourTime", "logUsePills").forEach { key ->
                    if (obj.has(key) && (!obj[key].isJsonPrimitive || !obj.getAsJsonPrimitive(key).isBoolean)) {
                        throw IllegalArgumentException("Invalid $key.")
                    }
                }
                listOf("injectionSites", "hiddenPeptideIds").forEach { key ->
                    if (obj.has(key)) {
                        val array = obj[key].takeIf { it.isJsonArray }?.asJsonArray
                        // An empty array passes; every element must be a JSON string.
                        if (array == null || !array.all { it.isJsonPrimitive && it.asJsonPrimitive.isString }) {
                            throw IllegalArgumentException("Invalid $key list.")
                        }
                    }
                }
                // Presets are validated structurally but not rewritten apart from the Gson round
                // trip at the end.
                if (obj.has("reconstitutionPresets")) {
                    val presets = obj["reconstitutionPresets"].takeIf { it.isJsonArray }?.asJsonArray
                        ?: throw IllegalArgumentException("Invalid calculator presets.")
                    val presetIds = mutableSetOf<String>()
                    presets.forEach { value ->
                        val preset = value.takeIf { it.isJsonObject }?.asJsonObject
                            ?: throw IllegalArgumentException("Invalid calculator preset.")
                        listOf("id", "name", "waterMl").forEach { field ->
                            val item = preset[field]
                            // waterMl, like name and id, must be a JSON string, not a number.
                            if (item == null || !item.isJsonPrimitive || !item.asJsonPrimitive.isString) {
                                throw IllegalArgumentException("Invalid preset $field.")
                            }
                        }
                        // Preset IDs must be non-blank and unique within this settings object.
                        if (preset["id"].asString.isBlank() || !presetIds.add(preset["id"].asString)) {
                            throw IllegalArgumentException("Duplicate or empty preset ID.")
                        }
                        val components = preset["peptides"].takeIf { it != null && it.isJsonArray }?.asJsonArray
                            ?: throw IllegalArgumentException("A preset must contain 1–10 components.")
                        // A preset needs 1 to 10 components; a missing or non-array peptides field
                        // gets the same message.
                        if (components.size() !in 1..10) {
                            throw IllegalArgumentException("A preset must contain 1–10 components.")
                        }
                        listOf("mode", "reconstitutionMode", "container").forEach { field ->
                            val item = preset[field]?.takeIf { !it.isJsonNull } ?: return@forEach
                            if (!item.isJsonPrimitive || !item.asJsonPrimitive.isString) {
                                throw IllegalArgumentException("Invalid preset $field.")
                            }
                        }
                        // With three components, only the whole numbers 0, 1 and 2 are valid
                        // anchors.
                        preset["anchorIndex"]?.takeIf { !it.isJsonNull }?.let { entry ->
                            if (!entry.isJsonPrimitive || !entry.asJsonPrimitive.isNumber ||
                                entry.asDouble != entry.asInt.toDouble() || entry.asInt !in 0 until components.size()
                            ) throw IllegalArgumentException("Invalid preset anchor.")
                        }
                        preset["forceMaxBac"]?.takeIf { !it.isJsonNull }?.let { entry ->
                            if (!entry.isJsonPrimitive || !entry.asJsonPrimitive.isBoolean) {
                                throw IllegalArgumentException("Invalid preset limit option.")
                            }
                        }
                        components.forEach { component ->
                            if (!component.isJsonObject) throw IllegalArgumentException("Invalid preset component.")
                            // mg and dose are required as strings, not numbers.
                            listOf("name", "mg", "dose", "doseUnit").forEach { field ->
                                val item = component.asJsonObject[field]
                                if (item == null || !item.isJsonPrimitive || !item.asJsonPrimitive.isString) {
                                    throw IllegalArgumentException("Invalid preset component $field.")
                                }
                            }
                        }
                    }
                }
                // The returned tree comes from the result of withSanitizedInjectionSites, not from
                // the raw input.
                parsedAndBack(gson.fromJson(obj, Settings::class.java).withSanitizedInjectionSites())
            }
            else -> error("Unknown record collection: $collection")
        }
    }

    /**
     * An absent or null key takes the default, which is written into the object; with no default
     * it throws. Non-string values always throw.
     */
    private fun JsonObject.text(collection: String, key: String, default: String? = null): String {
        val value = get(key)?.takeUnless(JsonElement::isJsonNull)
        if (value == null && default != null) return default.also { addProperty(key, it) }
        if (value == null) throw IllegalArgumentException("$collection requires $key.")
        if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) {
            throw IllegalArgumentException("Invalid $key in $collection.")
        }
        return value.asString
    }

    /**
     * A default is inserted before validation, so defaults pass the same type and range checks.
     * min is inclusive.
     */
    private fun JsonObject.number(collection: String, key: String, default: Number? = null, min: Double = 0.0): Double {
        val value = get(key)?.takeUnless(JsonElement::isJsonNull)
        if (value == null) {
            if (default == null) throw IllegalArgumentException("$collection requires $key.")
            addProperty(key, default)
        }
        val element = get(key)
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isNumber) {
            throw IllegalArgumentException("Invalid $key in $collection.")
        }
        val parsed = element.asDouble
        // Written as negated comparisons so NaN fails too; infinities, such as a literal too large
        // for a double, fail the magnitude test.
        if (!(abs(parsed) <= Double.MAX_VALUE) || !(parsed >= min)) {
            throw IllegalArgumentException("Invalid $key in $collection.")
        }
        return parsed
    }

    /**
     * Only the ceiling and wholeness are checked here; the lower bound comes from the min that the
     * caller passes to number.
     */
    private fun Double.timestamp() {
        // toLong saturates, so out-of-range and fractional values fail the round-trip comparison,
        // as does NaN.
        if (!(this <= 253_402_300_799_999.0) || this != toLong().toDouble()) {
            throw IllegalArgumentException("Invalid record timestamp.")
        }
    }
}
