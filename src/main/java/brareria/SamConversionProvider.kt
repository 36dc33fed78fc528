package brareria

import descriptors.ClassDescriptor
import storage.StorageManager
import types.SimpleType

class SamConversionProvider(
    storageManager: StorageManager,
    private val samWithReceiverResolvers: Iterable<Any>
) : SamConversionResolver {
    /**
     * Keyed by class descriptor; the stored values may be null.
     */
    private val cache = storageManager.createNullableValueCache<ClassDescriptor, SimpleType?>()
}
