/*
 * Four operation kinds; CodeSettings picks confirm or decline from its constructor.
 */
package ru.lorravel.app.mvvm.models;

public enum OperationType {
	OPERATION_TYPE_CONFIRM,
	OPERATION_TYPE_DECLINE,
	OPERATION_TYPE_POSTPONE,
	OPERATION_TYPE_PROCESS
}
