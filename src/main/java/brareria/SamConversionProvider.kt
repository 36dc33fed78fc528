/*
 * Implements SamConversionResolver and keeps a cache from class descriptor to a simple type, whose
 * values may be null, created by the supplied storage manager.
 */
package brareria

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.resolve.sam.SamConversionResolver
import kotlin.reflect.jvm.internal.impl.storage.StorageManager
import kotlin.reflect.jvm.internal.impl.types.SimpleType

class SamConversionProvider(
    storageManager: StorageManager,
    private val samWithReceiverResolvers: Iterable<Any>
) : SamConversionResolver {
    private val cache = storageManager.createCacheWithNullableValues<ClassDescriptor, SimpleType>()
}
