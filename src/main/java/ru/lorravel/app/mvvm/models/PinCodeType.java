/*
 * Enumerates three PIN code modes as plain constants carrying no data.
 */
package ru.lorravel.app.mvvm.models;

public enum PinCodeType {
	CREATE,
	ENTER,
	ENTER_CREDENTIALS
}
