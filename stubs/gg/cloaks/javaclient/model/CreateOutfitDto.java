// Stand-in for the outfit API's outfit change (another mod's client, not served): the cloak to wear, by
// id (none to take it off).
package gg.cloaks.javaclient.model;

public final class CreateOutfitDto {
    private String cloak;

    public String getCloak() {
        return cloak;
    }

    public void setCloak(String cloak) {
        this.cloak = cloak;
    }
}
