/*
 * Three appearance modes, System, Light and Dark, carrying no extra data.
 */
package ru.lorravel.app.appearance;

public enum AppearanceMode {
    System,
    Light,
    Dark
}
