package org.melmevik.polyplus.client.featured;

/** Mixin accessor holding the row a server entry is featured in. */
public interface FeaturedServerEntryAccess {

    /**
     * Getter paired with polyplus$setFeaturedRow; a mixin on the entry class holds the value.
     */
    FeaturedServerRowRegistry.Row polyplus$featuredRow();

    /**
     * Stores the row that polyplus$featuredRow reads back.
     */
    void polyplus$setFeaturedRow(FeaturedServerRowRegistry.Row row);
}
