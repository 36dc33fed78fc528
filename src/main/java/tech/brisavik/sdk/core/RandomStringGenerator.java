/*
 * Builds random strings of the requested length, drawing each character independently and
 * uniformly from a fixed set of digits, letters and punctuation with SecureRandom.
 */
package tech.brisavik.sdk.core;

import java.security.SecureRandom;
import java.util.Random;

class RandomStringGenerator {

    protected static String generateRandomString(int length) {
        StringBuilder stringBuilder = new StringBuilder(length);
        String myLetters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz,./<>?;':\"\\|`~!@#$%^&*()-=_+";
        Random random = new SecureRandom();
        char letter;

        // A length of 0 returns an empty string.
        for (int position = 0; position < length; position++) {
            letter = myLetters.charAt(random.nextInt(myLetters.length()));
            stringBuilder.append(letter);
        }

        return stringBuilder.toString();
    }
}
