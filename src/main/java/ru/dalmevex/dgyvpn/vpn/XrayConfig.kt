package ru.dalmevex.dgyvpn.vpn

import kotlinx.serialization.json.*

object XrayConfig {
    // Throws IllegalArgumentException if the root is not a JSON object, or if outbounds is not an
    // array or is absent or empty.
    fun prepare(raw: String, port: Int, username: String, password: String): String {
        val source = Json.parseToJsonElement(raw).jsonObject.toMutableMap()
        val outbounds = source["outbounds"]?.jsonArray
        require(!outbounds.isNullOrEmpty()) { "Конфигурация VLESS не содержит маршрут" }

        // Tags of the original inbounds, replaced below by the app's own inbounds
        val oldTags = (source["inbounds"]?.jsonArray ?: emptyList())
            .mapNotNull { it.jsonObject["tag"]?.jsonPrimitive?.content }
            .toSet()

        // This assignment discards the original inbounds, which is why oldTags had to be collected
        // first.
        source["inbounds"] = buildJsonArray {
            add(
                buildJsonObject {
                    put("tag", "dgy-tun")
                    put("protocol", "tun")
                    putJsonObject("settings") {
                        put("name", "dgy0")
                        put("MTU", 1500)
                    }
                },
            )
            add(
                buildJsonObject {
                    put("tag", "dgy-check")
                    put("listen", "127.0.0.1")
                    put("port", port)
                    put("protocol", "http")
                    putJsonObject("settings") {
                        putJsonArray("accounts") {
                            add(
                                buildJsonObject {
                                    put("user", username)
                                    put("pass", password)
                                },
                            )
                        }
                    }
                },
            )
        }

        source["log"] = buildJsonObject { put("loglevel", "none") }
        source["stats"] = buildJsonObject { }
        // Any existing policy keys survive; only "system" is overwritten.
        val policy = source["policy"]?.jsonObject?.toMutableMap() ?: mutableMapOf()
        policy["system"] = buildJsonObject {
            put("statsOutboundUplink", true)
            put("statsOutboundDownlink", true)
        }
        source["policy"] = JsonObject(policy)

        val routing = source["routing"]?.jsonObject
        if (routing != null) {
            val routingSource = routing.toMutableMap()
            // Routing rules that referenced the old inbounds now point to the new ones
            val rules = (routing["rules"]?.jsonArray ?: emptyList()).map { rule ->
                val ruleSource = rule.jsonObject.toMutableMap()
                // Rules without inboundTag are copied unchanged. For example, ["in", "x"] with
                // "in" old becomes ["dgy-tun", "dgy-check", "x"]; distinct keeps one copy when
                // several old tags expand to the same pair.
                val inboundTags = ruleSource["inboundTag"]?.jsonArray
                if (inboundTags != null) {
                    ruleSource["inboundTag"] = JsonArray(
                        inboundTags.flatMap { tag ->
                            if (tag.jsonPrimitive.content in oldTags) {
                                listOf(JsonPrimitive("dgy-tun"), JsonPrimitive("dgy-check"))
                            } else {
                                listOf(tag)
                            }
                        }.distinct(),
                    )
                }
                JsonObject(ruleSource)
            }
            routingSource["rules"] = JsonArray(rules)
            source["routing"] = JsonObject(routingSource)
        }

        // The result is compact JSON without added whitespace.
        return JsonObject(source).toString()
    }
}
