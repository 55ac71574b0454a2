package org.melmevik.polyplus.client.privacy;

/** Looks up a translation in a locale's unblocked string table. */
public interface UnblockedTranslationsAccess {

    /**
     * Lookup by translation key against the locale's unblocked string table.
     */
    String polyplus$unblockedTranslation(String key);
}
