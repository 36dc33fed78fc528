/*
 * Holds the report levels for JSR-305 nullability annotations: a global level, an optional level
 * for annotations under migration, and levels for specific annotations.
 */
package qualifiers

import kotlin.reflect.jvm.internal.impl.load.java.ReportLevel
import kotlin.reflect.jvm.internal.impl.name.FqName as QualifiedName

data class Jsr305Settings(
    val globalLevel: ReportLevel,
    val migrationLevel: ReportLevel? = null,
    val userDefinedLevelForSpecificAnnotation: Map<QualifiedName, ReportLevel> = emptyMap()
) {
    /**
     * True only when both levels are IGNORE and there are no per-annotation entries, so a null
     * migration level makes it false.
     */
    val isIgnoreAll: Boolean = globalLevel == ReportLevel.IGNORE && migrationLevel == ReportLevel.IGNORE && userDefinedLevelForSpecificAnnotation.isEmpty()
    private val description by lazy {
        buildList {
            add(globalLevel.description)
            migrationLevel?.let { add("under-migration:${migrationLevel.description}") }
            userDefinedLevelForSpecificAnnotation.forEach { (key, value) -> add("@$key:${value.description}") }
        }.toTypedArray()
    }
}
