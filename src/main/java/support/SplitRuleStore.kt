package support

import android.content.Context

/**
 * Keeps the split tunneling rules in SharedPreferences, each under its own key, as strings
 * (CIDRs comma-separated).
 */
object SplitRuleStore {
    private const val PREFS = "split_rules"
    val KEYS = listOf("domainWhitelist", "domainBlacklist", "cidrWhitelist", "cidrBlacklist")

    /**
     * A null value removes the rule.
     */
    fun save(context: Context, rules: Map<String, String?>) {
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        rules.forEach { (key, value) -> editor.putString(key, value) }
        editor.apply()
    }

    fun load(context: Context): Map<String, String> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return KEYS.mapNotNull { key -> prefs.getString(key, null)?.let { key to it } }.toMap()
    }
}
