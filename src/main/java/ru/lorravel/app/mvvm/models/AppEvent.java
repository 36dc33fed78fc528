/*
 * Lists kinds of application events as plain constants with no data.
 */
package ru.lorravel.app.mvvm.models;

public enum AppEvent {
	ScreenFinished,
	BackPressed,
	PasswordIsRequired,
	FingerprintIsRequired,
	FingerprintReset,
	CorrectCredentialsProvided,
	ThemeMustBeReapplied,
	ScreenToBeCleared
}
