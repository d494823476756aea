// Stand-in for androidx.work (no registry here serves it): only the members this project calls.
package androidx.work

/** The key-value input of a work request. */
public class Data private constructor(
    private val values: Map<String, Any>,
) {
    public fun getLong(key: String, defaultValue: Long): Long = values[key] as? Long ?: defaultValue

    public class Builder {
        private val values = mutableMapOf<String, Any>()

        public fun putLong(key: String, value: Long): Builder = apply { values[key] = value }

        /**
         * No serialized-size check here, unlike androidx.work Data.
         */
        public fun build(): Data = Data(values.toMap())
    }
}
