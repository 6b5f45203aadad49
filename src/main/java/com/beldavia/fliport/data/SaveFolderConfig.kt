package com.beldavia.fliport.data

internal suspend fun saveFolderConfig(
    prefs: androidx.datastore.preferences.core.MutablePreferences,
    config: PreferencesRepository.FolderConfig,
    clientId: String
) {
    val current = prefs[PreferencesRepository.FOLDER_CONFIGS_JSON] ?: "{}"
    // Unparseable stored JSON is replaced by an empty object, so every other client's config is
    // lost on save.
    val root = try {
        org.json.JSONObject(current)
    } catch (e: Exception) {
        org.json.JSONObject()
    }
    val clientConfig = org.json.JSONObject()
    // overrides: folderId -> {label, color}
    val overridesObj = org.json.JSONObject()
    config.overrides.forEach { (folderId, pair) ->
        overridesObj.put(folderId, org.json.JSONObject().put("label", pair.first).put("color", pair.second.toLong()))
    }
    clientConfig.put("overrides", overridesObj)
    // descs: folderId -> description
    val descsObj = org.json.JSONObject()
    config.descs.forEach { (folderId, desc) ->
        descsObj.put(folderId, desc)
    }
    clientConfig.put("descs", descsObj)
    // locked: folderIds
    val lockedArr = org.json.JSONArray()
    config.locked.forEach { lockedArr.put(it) }
    clientConfig.put("locked", lockedArr)

    // Replaces this client's whole entry, dropping anything not in config; other clients' entries
    // stay as they were.
    root.put(clientId, clientConfig)
    prefs[PreferencesRepository.FOLDER_CONFIGS_JSON] = root.toString()
}
