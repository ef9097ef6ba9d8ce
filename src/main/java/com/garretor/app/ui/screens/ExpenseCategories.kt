package com.garretor.app.ui.screens

/** The fixed expense categories; an expense stores the key, or null for none. */
object ExpenseCategories {
    data class Category(val key: String, val label: String)

    val ALL = listOf(
        Category("food", "🍽️ طعام"),
        Category("transport", "🚗 مواصلات"),
        Category("accommodation", "🏨 سكن"),
        Category("shopping", "🛍️ تسوق"),
        Category("entertainment", "🎉 ترفيه"),
        Category("other", "📦 أخرى")
    )

    /** The label shown for a stored key. */
    fun categoryFor(key: String?): String = ALL.firstOrNull { it.key == key }?.label ?: "بدون فئة"
}
