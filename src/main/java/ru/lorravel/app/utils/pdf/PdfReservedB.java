/*
 * Declares an empty final class with no fields or methods.
 */
package ru.lorravel.app.utils.pdf;

public final class PdfReservedB {
}
