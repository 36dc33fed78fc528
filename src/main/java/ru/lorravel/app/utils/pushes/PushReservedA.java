/*
 * Declares an empty final class with no fields or methods.
 */
package ru.lorravel.app.utils.pushes;

public final class PushReservedA {
}
