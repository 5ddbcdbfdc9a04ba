/*
 * Stand-in for the maker's COUI widget library: the framework NumberPicker inside a FrameLayout.
 * Like COUI's picker it shows displayedValues[value]; the framework picker counts its displayed
 * values from minValue, so it gets the slice from minValue to maxValue.
 */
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

    var displayedValues: Array<String>? = null
        set(values) {
            field = values
            showValues()
        }
    var minValue: Int
        get() = picker.minValue
        set(min) {
            picker.displayedValues = null
            picker.minValue = min
            showValues()
        }
    var maxValue: Int
        get() = picker.maxValue
        set(max) {
            picker.displayedValues = null
            picker.maxValue = max
            showValues()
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

    private fun showValues() {
        val values = displayedValues
        picker.displayedValues = null
        if (values != null && picker.minValue <= picker.maxValue && picker.maxValue < values.size) {
            picker.displayedValues = values.copyOfRange(picker.minValue, picker.maxValue + 1)
        }
    }

    fun setOnValueChangedListener(listener: (picker: COUINumberPicker, oldValue: Int, newValue: Int) -> Unit) {
        picker.setOnValueChangedListener { _, oldValue, newValue -> listener(this, oldValue, newValue) }
    }
}
