/*
 * Click callback that stores its fixed category name into the shared currentCategory state,
 * recomposing its readers.
 */
package com.rennono.nasagant.ui.tv

import androidx.compose.runtime.MutableState

/** 点击分类胶囊时把 [cat] 设为当前分类。 */
internal class SelectCategoryAction(
    private val cat: String,
    private val currentCategory: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        currentCategory.value = cat
    }
}
