/*
 * An exception whose message is also kept as errorMessage.
 */
package exceptions

class LicenseException(val errorMessage: String) : Exception(errorMessage)
