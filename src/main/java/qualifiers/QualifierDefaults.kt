/*
 * Maps each annotation applicability type to its default nullability qualifier. getQualifier
 * returns null when the map has no entry for that type.
 */
package qualifiers

import java.util.EnumMap
import kotlin.reflect.jvm.internal.impl.load.java.AnnotationQualifierApplicabilityType as AnnotationQualifier
import kotlin.reflect.jvm.internal.impl.load.java.typeEnhancement.NullabilityQualifier

class QualifierDefaults(val defaultQualifiers: EnumMap<AnnotationQualifier, NullabilityQualifier>) {
    fun getQualifier(annotationQualifier: AnnotationQualifier): NullabilityQualifier? = defaultQualifiers[annotationQualifier]
}
