/*
 * Describes where a license can be read from: a file path or a raw resource id. Each variant has
 * value equality, so two sources built from the same path or id compare equal. Each also has a
 * toString that labels the source in the failure text LicenseManager builds.
 */
package app.license

sealed class LicenseSource {
    class LicenseFileSource(val path: String) : LicenseSource() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LicenseFileSource) return false

            if (path != other.path) return false

            return true
        }

        override fun hashCode(): Int {
            return path.hashCode()
        }

        override fun toString(): String {
            return "LicenseFilePath(path=$path)"
        }
    }

    class LicenseAssetSource(val assetId: Int) : LicenseSource() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LicenseAssetSource) return false

            return assetId == other.assetId
        }

        override fun hashCode(): Int {
            // The id itself serves as the hash, which keeps it consistent with equals.
            return assetId
        }

        override fun toString(): String {
            return "LicenseAssetId(id=$assetId)"
        }
    }
}
