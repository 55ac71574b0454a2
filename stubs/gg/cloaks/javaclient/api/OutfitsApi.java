// Stand-in for the outfit API (another mod's client, not served; its server is not on this machine): the
// signed-in account's outfits, kept here (none: nothing signs in), and a change of an outfit's cloak to
// one of the cloaks the account's outfits wear, which gives the outfit as saved.
package gg.cloaks.javaclient.api;

import gg.cloaks.javaclient.model.AnimatedTextureCosmetic;
import gg.cloaks.javaclient.model.CreateOutfitDto;
import gg.cloaks.javaclient.model.Outfit;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OutfitsApi {
    private final List<Outfit> outfits = new CopyOnWriteArrayList<>();

    public List<Outfit> getOwn() {
        return List.copyOf(outfits);
    }

    public Outfit modify(String id, CreateOutfitDto change) {
        Outfit outfit = outfits.stream().filter(it -> it.getId().equals(id)).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No outfit " + id));
        AnimatedTextureCosmetic cloak = change.getCloak() == null ? null : outfits.stream().map(Outfit::getCloak)
            .filter(Objects::nonNull).filter(it -> it.getId().equals(change.getCloak())).findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No cloak " + change.getCloak()));
        Outfit saved = new Outfit(id, cloak);
        outfits.set(outfits.indexOf(outfit), saved);
        return saved;
    }
}
