package me.solrora.peyajauth.libs.password4j.types;

/**
 * Bcrypt minor versions.
 */
public enum Bcrypt {

    A,
    B,
    X,
    Y;

    /**
     * Finds the type matching the given minor character.
     *
     * @param minor the minor character
     * @return the matching type, or null if none matches
     */
    public static Bcrypt valueOf(char minor) {
        // Only lowercase characters match, since minor() is always lowercase. An uppercase or
        // unknown character gives null.
        for (Bcrypt type : values()) {
            if (type.minor() == minor) {
                return type;
            }
        }
        return null;
    }

    /**
     * Lowercase first letter of the constant's name.
     *
     * @return the minor character
     */
    public char minor() {
        // The minor is derived from the constant's name, so A gives 'a' and Y gives 'y'. Renaming
        // a constant changes which character it matches.
        return this.name()
            .toLowerCase()
            .charAt(0);
    }
}
