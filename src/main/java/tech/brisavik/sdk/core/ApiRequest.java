/*
 * Describes one call to the backend: each ApiMethod constant holds a path template and two flags,
 * and an ApiRequest pairs a constant with optional path arguments. buildPath fills the template's
 * %s placeholders from those arguments through String.format. A request built with the
 * one-argument constructor keeps the template unchanged. The flags are read through
 * isAuthenticated and isSigned on the constant.
 */
package tech.brisavik.sdk.core;

class ApiRequest
{
  /**
   * Values put into the path template. This stays null after the one-argument constructor. Java
   * picks that constructor over the varargs one when a call passes only a method.
   */
  private String[] params;
  private final ApiMethod method;

  ApiRequest(ApiMethod method, String... params)
  {
    this.method = method;
    this.params = params;
  }

  public ApiMethod getMethod()
  {
    return method;
  }

  String buildPath()
  {
    // Arguments fill %s placeholders from left to right. For example,
    // METHOD_CONFIRM_TRANSACTION_V3 with "42" gives "transactions/42/confirm". String.format
    // ignores extra arguments, but fewer arguments than placeholders make it throw
    // MissingFormatArgumentException.
    if (params != null)
      return String.format(method.path, params);
    return method.path;
  }

  /**
   * Returns the stored array itself, so any change the caller makes to it shows up in later
   * buildPath results.
   */
  public String[] getParams()
  {
    return params;
  }


  ApiRequest(ApiMethod method)
  {
    this.method = method;
  }

  protected enum ApiMethod
  {
    /**
     * The template is a single %s, so the whole path is the first argument.
     */
    ANY("%s", false, false),
    METHOD_HEALTH_CHECK("health_check", true, true),
    METHOD_REGISTER_FINGERPRINT("reg_fingerprint/", true, true),
    METHOD_REGISTER_PUBLIC_KEY("reg_pubkey/", true, true),
    METHOD_REGISTER_DEVICE("reg_device/", true, true),
    METHOD_GET_TRANSACTIONS("get_transactions/", true, true),
    METHOD_GET_TRANSACTION_DATA("get_transaction_data/", true, true),
    METHOD_CONFIRM_TRANSACTION("confirm_transaction/", true, true),
    METHOD_DECLINE_TRANSACTION("decline_transaction/", true, true),
    METHOD_INVALID_PASSWORD("password_invalid/", true, true),
    METHOD_KEY_DELETED("key_deleted/", true, true),
    METHOD_ROOT_DETECTED("root_detected/", true, true),
    METHOD_HIGH_RISK_APPS_DETECTED("high_risk_apps_detected/", true, true),
    METHOD_ACTIVATION_CODE_INCORRECT("activation_code_incorrect/", true, true),

    METHOD_REGISTER("", true, true),
    METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY("", true, true),

    METHOD_GET_SCORING_SETTINGS("scoring/android", true, true),

    METHOD_GET_TRANSACTIONS_V3("transactions/get_list", true, true),
    METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3("transactions/get_autoconfirm_list", true, true),
    METHOD_AUTOCONFIRM_TRANSACTION_V3("transactions/%s/autoconfirm", true, true),
    METHOD_GET_TRANSACTION_DATA_V3("transactions/%s/get_data", true, true),
    METHOD_GET_BINARY_DATA_V3("transactions/%s/get_binary_data", true, true),
    METHOD_CONFIRM_TRANSACTION_V3("transactions/%s/confirm", true, true),
    METHOD_DECLINE_TRANSACTION_V3("transactions/%s/decline", true, true),


    METHOD_REMOTE_TEMPLATES_V3("remote/templates", true, true),
    METHOD_GET_TEMPLATES_V3("templates", true, true),
    METHOD_EVENT_V3("events", true, true),
    METHOD_LOQ_GET_TRANSACTION_ID_V3("%s/client/getTransactionId", false, false),

    METHOD_KEY_UPDATE_V4("update", false, true),
    METHOD_GET_OPERATIONS_V4("operations/get_list", true, true),
    METHOD_GET_OPERATION_DATA_V4("operations/%s/get_data", true, true),
    METHOD_PROCESS_OPERATION_V4("operations/%s/process", true, true),

    METHOD_PKI_GET_CERTIFICATE_STATUS_V4("pki/get_certificate_status", true, true),

    METHOD_KEY_RENEW_CHALLENGE_V4("key/renew/challenge", true, true),
    METHOD_KEY_RENEW_RESPONSE_V4("key/renew/response", true, true),
    METHOD_KEY_RENEW_REGISTER_V4("key/renew/register", true, true),

    METHOD_KEY_ACTIVATE_V6("key/activate", false, true),
    METHOD_KEY_CREDENTIALS_GET_SALT_V6("key/credentials/get_salt", true, true),
    METHOD_KEY_CREDENTIALS_AUTH_V6("key/credentials/auth", true, true),
    METHOD_KEY_CREDENTIALS_SET_V6("key/credentials/set", true, true),

    METHOD_GET_TRANSACTION_STATUS_V6("transactions/%s/status", true, true),

    METHOD_GET_LICENSES_V7("get_licenses", true, true),


    /**
     * Test templates take several arguments in order, one for each %s. For example,
     * TEST_METHOD_CONFIRM_TRANSACTION_V5 needs four.
     */
    TEST_METHOD_CREATE_USER_V5("%s/%s/users", false, false),
    TEST_METHOD_CREATE_TRANSACTION_V5("%s/%s/users/%s/transactions", false, false),
    TEST_METHOD_CREATE_OPERATION_V5("%s/%s/users/%s/operations", false, false),
    TEST_METHOD_CONFIRM_TRANSACTION_V5("%s/%s/users/%s/transactions/%s/confirm", false, false),
    TEST_METHOD_DECLINE_TRANSACTION_V5("%s/%s/users/%s/transactions/%s/decline", false, false),

    TEST_METHOD_CREATE_LOGIN_SESSION_ID("%s/int/system/loginUser", false, false),
    TEST_METHOD_GET_LOGIN_QR_CODE("%s/ext/site/status", false, false),

    TEST_METHOD_CREATE_CERTIFICATE("%s/%s/users/%s/pki/create_certificate", false, false),
    ;

    private final String path;
    /**
     * Holds the requiresAuthToken constructor argument.
     */
    private final boolean authenticated;
    /**
     * Holds the requiresSignatureAndDeviceId constructor argument.
     */
    private final boolean signed;

    ApiMethod(String path, boolean requiresAuthToken, boolean requiresSignatureAndDeviceId)
    {
      this.path = path;
      this.authenticated = requiresAuthToken;
      this.signed = requiresSignatureAndDeviceId;
    }

    /**
     * Removes every slash from a value, so "a/b" becomes "ab". A value cleaned this way cannot add
     * extra path segments once it is placed in a template.
     */
    protected static String stripSlashes(String rawPathParam)
    {
      return rawPathParam.replace("/", "");
    }

    protected String getPath()
    {
      return path;
    }

    protected boolean isAuthenticated()
    {
      return authenticated;
    }

    protected boolean isSigned()
    {
      return signed;
    }
  }
}
