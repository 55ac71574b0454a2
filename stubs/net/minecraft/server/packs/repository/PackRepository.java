// Stand-in for Minecraft's pack repository (host class, not rebuilt): the packs its sources find,
// by id, and which of them are selected, in order.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PackRepository {
    private final FolderRepositorySource[] sources;
    private Map<String, Pack> available = new LinkedHashMap<>();
    private List<Pack> selected = new ArrayList<>();

    public PackRepository(FolderRepositorySource... sources) {
        this.sources = sources;
    }

    /** Asks the sources again; selected packs that are gone drop out. */
    public void reload() {
        List<String> ids = getSelectedIds();
        Map<String, Pack> found = new LinkedHashMap<>();
        for (FolderRepositorySource source : sources) source.loadPacks(pack -> found.put(pack.getId(), pack));
        available = found;
        setSelected(ids);
    }

    /** Selects the packs with these ids that exist, in this order. */
    public void setSelected(Collection<String> ids) {
        List<Pack> next = new ArrayList<>();
        for (String id : ids) {
            Pack pack = available.get(id);
            if (pack != null && !next.contains(pack)) next.add(pack);
        }
        selected = next;
    }

    public Collection<String> getAvailableIds() {
        return available.keySet();
    }

    public Collection<Pack> getAvailablePacks() {
        return available.values();
    }

    public List<String> getSelectedIds() {
        List<String> ids = new ArrayList<>();
        for (Pack pack : selected) ids.add(pack.getId());
        return ids;
    }

    public Collection<Pack> getSelectedPacks() {
        return selected;
    }

    /** Opens the selected packs, in order. */
    public List<net.minecraft.server.packs.PackResources> openAllSelected() {
        List<net.minecraft.server.packs.PackResources> open = new ArrayList<>();
        for (Pack pack : selected) open.add(pack.open());
        return open;
    }

    public Pack getPack(String id) {
        return available.get(id);
    }

    public boolean isAvailable(String id) {
        return available.containsKey(id);
    }
}
