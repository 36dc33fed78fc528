/*
 * Collects string constants with no logic or state. Each constant is only a name for its string
 * value. What other code depends on is the value, so editing a string changes the key it stands
 * for, while renaming a constant does not. Most values carry a data_ prefix followed by the
 * constant's own wording.
 */
package ru.lorravel.app.mvvm.models;

public class DataType {
	public static final String DATA_USER = "data_user";
	public static final String DATA_USER_ID = "data_user_id";
	public static final String DATA_USERS_ARRAY = "data_users_array";
	public static final String DATA_QR_CODE_TYPE = "data_qr_code_type";
	public static final String DATA_OPERATION_TYPE = "data_operation_type";
	public static final String DATA_IS_USER_DELETED = "data_is_user_deleted";
	public static final String DATA_IS_USER_RESTORED = "data_is_user_restored";
	public static final String DATA_OPERATION_ID = "data_operation_id";
	public static final String DATA_TRANSACTION_ID = "data_transaction_id";
	/**
	 * Unlike most values here, this one has no data_ prefix and is the bare word action.
	 */
	public static final String DATA_EDNA_TYPE_ACTION = "action";
	public static final String DATA_NOTIFICATION_ID = "data_notification_id";
	public static final String DATA_USER_NAME_FROM_BACKUP = "data_user_name_from_backup";
	/**
	 * This value and the next one also drop the data_ prefix used by the other keys.
	 */
	public static final String DATA_IS_FINGERPRINT_RESET_REQUIRED = "is_fingerprint_reset_required";
	public static final String DATA_IS_PIN_REQUIRED_INSTEAD_OF_PASSWORD = "is_pin_required_instead_of_password";
	public static final String DATA_KYC_SESSION_ID = "data_kyc_session_id";
	public static final String DATA_KYC_JSON_INFO = "data_kyc_json_info";
	public static final String DATA_LOGIN_INFO = "data_login_info";
	public static final String DATA_IS_RESTORATION_ONLY = "data_login_info";
	public static final String DATA_PIN = "data_pin";
	public static final String DATA_WEB_VIEW_TYPE = "data_web_view_type";
	public static final String DATA_IS_FROM_NOTIFICATION = "data_is_from_notification";
}
