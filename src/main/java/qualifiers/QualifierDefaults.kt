package qualifiers

import java.util.EnumMap

class QualifierDefaults(val defaultQualifiers: EnumMap<AnnotationQualifier, NullabilityQualifier>) {
    /**
     * Returns null when no default is recorded for this qualifier.
     */
    fun getQualifier(annotationQualifier: AnnotationQualifier): NullabilityQualifier? = defaultQualifiers[annotationQualifier]
}
