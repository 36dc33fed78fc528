/*
 * Two content formats, raw and markdown; the constants are lowercase, so name() returns them
 * lowercase.
 */
package tech.brisavik.sdk.v5.utils;

public enum ContentFormat {
    raw,
    markdown
}
