/*
 * Supplies a preference's summary text, or null for none.
 */
package preferences

import androidx.preference.Preference

interface SummarySource {
    fun getSummary(preference: Preference): CharSequence?
}
