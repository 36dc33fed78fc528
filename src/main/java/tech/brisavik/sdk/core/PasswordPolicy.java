/*
 * Checks a password against a numeric protection level. Levels 0 and 1 need six characters. Level
 * 2 needs eight, with an ASCII uppercase and lowercase letter. Level 3 also needs a digit. Any
 * other level rejects.
 */
package tech.brisavik.sdk.core;

class PasswordPolicy {
    /**
     * Eight digits and no letters, so it passes levels 0 and 1 only.
     */
    protected static String defaultPin = "11111111";

    protected static boolean isPasswordValid(String password, int protectionLevel) {
        switch (protectionLevel) {
            case 0:
            case 1: return password.length() >= 6;
            case 2: return (password.length() >= 8) && hasUppercase(password) && hasLowercase(password);
            case 3: return (password.length() >= 8) && hasUppercase(password) && hasLowercase(password) && hasDigit(password);
            default: return false;
        }
    }

    private  static boolean hasUppercase(String password) {
        return password.matches(".*[A-Z].*");
    }

    private  static boolean hasLowercase(String password) {
        return password.matches(".*[a-z].*");
    }

    private static boolean hasDigit(String password) {
        return password.matches(".*[0-9].*");
    }
}
