/* Stand-in for the maker's COUI widget library: the framework NumberPicker inside a FrameLayout. */
package com.coui.appcompat.picker

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.NumberPicker

class COUINumberPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val picker = NumberPicker(context)

    init {
        addView(picker, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    var displayedValues: Array<String>?
        get() = picker.displayedValues
        set(values) {
            picker.displayedValues = values
        }
    var minValue: Int
        get() = picker.minValue
        set(min) {
            picker.minValue = min
        }
    var maxValue: Int
        get() = picker.maxValue
        set(max) {
            picker.maxValue = max
        }
    var value: Int
        get() = picker.value
        set(value) {
            picker.value = value
        }
    var wrapSelectorWheel: Boolean
        get() = picker.wrapSelectorWheel
        set(wrap) {
            picker.wrapSelectorWheel = wrap
        }

    fun setOnValueChangedListener(listener: (picker: COUINumberPicker, oldValue: Int, newValue: Int) -> Unit) {
        picker.setOnValueChangedListener { _, oldValue, newValue -> listener(this, oldValue, newValue) }
    }
}
