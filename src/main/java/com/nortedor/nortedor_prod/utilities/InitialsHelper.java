/*
 * Turns a display name into up to two upper-case initials.
 */
package com.nortedor.nortedor_prod.utilities;

import java.util.Locale;

public class InitialsHelper {

    /**
     * The first letters of the first two words, upper-cased ("ravi kumar" -> "RK"). A single word
     * gives its first letter only; a null or blank name gives "".
     */
    public String getInitials(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "";
        }
        // Trimming before splitting on whitespace runs keeps words[0] non-empty, so charAt(0)
        // cannot fail; " ravi  kumar singh" gives RK.
        String[] words = name.trim().split("\\s+");
        StringBuilder initials = new StringBuilder();
        initials.append(words[0].charAt(0));
        if (words.length > 1) {
            initials.append(words[1].charAt(0));
        }
        return initials.toString().toUpperCase(Locale.getDefault());
    }
}
