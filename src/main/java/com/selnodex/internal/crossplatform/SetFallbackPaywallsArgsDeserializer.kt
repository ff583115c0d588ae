/*
 * Reads SetFallbackPaywallsArgs from a Gson JSON object through one of two string fields;
 * non-object input, or neither field giving text, yields null.
 */
package com.selnodex.internal.crossplatform

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

class SetFallbackPaywallsArgsDeserializer : JsonDeserializer<SetFallbackPaywallsArgs> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): SetFallbackPaywallsArgs? =
        when (json) {
            is JsonObject -> {
                // A non-empty asset id wins; otherwise a non-empty path is used.
                runCatching {
                    // A missing key, JSON null, object or array makes the read throw; runCatching
                    // turns that into null so path is tried.
                    json["asset_id"].asString.takeIf { it.isNotEmpty() }
                }.getOrNull()
                    ?.let { assetId -> SetFallbackPaywallsArgs(assetId) }
                    ?: runCatching {
                        // If this also fails or is empty, deserialize returns null.
                        json["path"].asString.takeIf { it.isNotEmpty() }
                    }.getOrNull()
                        ?.let { path -> SetFallbackPaywallsArgs(path) }
            }

            else -> null
        }
}
