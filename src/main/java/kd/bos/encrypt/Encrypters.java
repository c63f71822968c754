/*
 * Turns a Base64 text back into a UTF-8 string; malformed Base64 makes the JDK decoder throw
 * IllegalArgumentException.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    /**
     * The setting is stored Base64-encoded (UTF-8).
     */
    public static String decode(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }
}
