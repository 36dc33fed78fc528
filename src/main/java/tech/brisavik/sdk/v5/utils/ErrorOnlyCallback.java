package tech.brisavik.sdk.v5.utils;

/**
 * Adds no methods: only error(PCError, ApiError) and the TaskCallback events.
 */
public interface ErrorOnlyCallback extends ErrorWithContextCallback {
}
