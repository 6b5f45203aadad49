package com.beldavia.fliport.ui.admin

/**
 * The workflow stages a new service starts with, picked by a word in its title (case ignored);
 * empty when the title names no known kind of work.
 */
internal fun defaultTasksForService(title: String): List<String> {
    val t = title.lowercase()
    return when {
        "logo" in t -> listOf("Concept Sketches", "Animation Draft", "Sound & Music", "Final Review")
        "explainer" in t || "animation" in t || "motion" in t ->
            listOf("Script Upload", "Storyboard Review", "Character Design", "Background Art", "Animation Draft", "Voice Over", "Sound & Music", "Final Review")
        "video" in t || "edit" in t -> listOf("Footage Upload", "Rough Cut", "Colour & Sound", "Final Review")
        else -> emptyList()
    }
}
