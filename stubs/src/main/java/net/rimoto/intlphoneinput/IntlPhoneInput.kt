// Stand-in for the IntlPhoneInput library's IntlPhoneInput view (+ IntlPhoneInputListener): a
// LinearLayout with the country calling code and an EditText for the number. Parsing, validation
// and E.164 formatting are handed on to libphonenumber; the default country comes from the SIM,
// then the locale.
package net.rimoto.intlphoneinput

import android.content.Context
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber
import java.util.Locale

fun interface IntlPhoneInputListener {
    fun done(view: View, isValid: Boolean)
}

class IntlPhoneInput @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val util = PhoneNumberUtil.getInstance()
    private val codeView = TextView(context)
    private val numberView = EditText(context)
    private var listener: IntlPhoneInputListener? = null

    /** ISO 3166 region used for numbers typed without a leading '+'. */
    var regionCode: String = defaultRegion(context)
        private set(value) {
            field = value
            codeView.text = "+" + util.getCountryCodeForRegion(value)
        }

    init {
        orientation = HORIZONTAL
        numberView.inputType = InputType.TYPE_CLASS_PHONE
        addView(codeView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(numberView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        regionCode = regionCode
        numberView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                parsed()?.let { n -> util.getRegionCodeForNumber(n)?.let { if (it != "ZZ") regionCode = it } }
                listener?.done(this@IntlPhoneInput, isValid)
            }
        })
    }

    /** Called after every edit of the number with whether it is now a valid phone number. */
    fun setOnValidityChange(listener: IntlPhoneInputListener?) {
        this.listener = listener
    }

    val isValid: Boolean
        get() = parsed()?.let { util.isValidNumber(it) } ?: false

    /** The typed number in E.164 form (e.g. +14155552671), or "" if it cannot be parsed. */
    val number: String
        get() = parsed()?.let { util.format(it, PhoneNumberUtil.PhoneNumberFormat.E164) } ?: ""

    /** Shows [number] (E.164 or national for the current region), switching to its country. */
    fun setNumber(number: String) {
        val n = try {
            util.parse(number, regionCode)
        } catch (e: NumberParseException) {
            null
        }
        if (n == null) {
            numberView.setText(number)
            return
        }
        util.getRegionCodeForNumber(n)?.takeIf { it != "ZZ" }?.let { regionCode = it }
        numberView.setText(util.getNationalSignificantNumber(n))
    }

    /** Country used while the field is empty, by ISO code (e.g. "us"); null keeps the current one. */
    fun setEmptyDefault(iso: String?) {
        val region = iso?.uppercase(Locale.ROOT) ?: return
        if (region in util.supportedRegions) regionCode = region
    }

    private fun parsed(): Phonenumber.PhoneNumber? {
        val text = numberView.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return null
        return try {
            util.parse(text, regionCode)
        } catch (e: NumberParseException) {
            null
        }
    }

    private companion object {
        fun defaultRegion(context: Context): String {
            val util = PhoneNumberUtil.getInstance()
            val sim = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
                ?.simCountryIso?.uppercase(Locale.ROOT)
            return listOf(sim, Locale.getDefault().country.uppercase(Locale.ROOT), "US")
                .first { !it.isNullOrEmpty() && it in util.supportedRegions }!!
        }
    }
}
