package it.melmerel.stickmangolostcolors.network;

/**
 * Checks the values ServerApi sends before a request is made.
 */
public class InputValidator {

    /**
     * False when any value is null or empty.
     */
    public static boolean isValid(String... values) {
        for (String value : values) {
            if (value == null || value.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
