// Stand-in for Minecraft's pack selection model (host class, not rebuilt): the two lists of the pack
// screen (selected, top first, and available) over a pack repository; entries select, unselect and
// move their pack, and commit hands the repository, set to the selected list, to the output. It and its
// entries implement PackModelAccessor and PackEntryAccessor, as the game's classes do once the mixin
// config's accessors are applied.
package net.minecraft.client.gui.screens.packs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;

public class PackSelectionModel implements org.melmevik.polyplus.mixin.client.access.PackModelAccessor {
    private final PackRepository repository;
    private final List<Pack> selected;
    private final List<Pack> unselected;
    private Consumer<EntryBase> onListChanged;
    private final Consumer<PackRepository> output;

    public PackSelectionModel(Consumer<EntryBase> onListChanged, PackRepository repository, Consumer<PackRepository> output) {
        this.onListChanged = onListChanged;
        this.repository = repository;
        this.output = output;
        this.selected = new ArrayList<>(repository.getSelectedPacks());
        Collections.reverse(this.selected);
        this.unselected = new ArrayList<>(repository.getAvailablePacks());
        this.unselected.removeAll(this.selected);
    }

    public Stream<Entry> getUnselected() {
        return unselected.stream().map(UnselectedPackEntry::new);
    }

    public Stream<Entry> getSelected() {
        return selected.stream().map(SelectedPackEntry::new);
    }

    /** Sets the repository's selection from the selected list (the repository's order is bottom first). */
    private void updateRepoSelectedList() {
        List<String> ids = new ArrayList<>();
        for (Pack pack : selected) ids.add(pack.getId());
        Collections.reverse(ids);
        repository.setSelected(ids);
    }

    public PackRepository polyplus$repository() {
        return repository;
    }

    public Consumer<PackRepository> polyplus$output() {
        return output;
    }

    public void polyplus$setOnListChanged(Consumer<EntryBase> action) {
        onListChanged = action;
    }

    public void polyplus$updateRepoSelectedList() {
        updateRepoSelectedList();
    }

    public void commit() {
        updateRepoSelectedList();
        output.accept(repository);
    }

    /** Reloads the repository: packs gone from disk drop out, new ones join the available list. */
    public void findNewPacks() {
        List<String> ids = new ArrayList<>();
        for (Pack pack : selected) ids.add(pack.getId());
        repository.reload();
        selected.clear();
        for (String id : ids) {
            Pack pack = repository.getPack(id);
            if (pack != null) selected.add(pack);
        }
        unselected.clear();
        unselected.addAll(repository.getAvailablePacks());
        unselected.removeAll(selected);
    }

    public interface Entry {
        String getId();

        Component getTitle();

        Component getDescription();

        Component getExtendedDescription();

        PackCompatibility getCompatibility();

        PackSource getPackSource();

        boolean isFixedPosition();

        boolean isRequired();

        void select();

        void unselect();

        void moveUp();

        void moveDown();

        boolean isSelected();

        default boolean canSelect() {
            return !isSelected();
        }

        default boolean canUnselect() {
            return isSelected() && !isRequired();
        }

        boolean canMoveUp();

        boolean canMoveDown();
    }

    public abstract class EntryBase implements Entry, org.melmevik.polyplus.mixin.client.access.PackEntryAccessor {
        private final Pack pack;

        EntryBase(Pack pack) {
            this.pack = pack;
        }

        protected abstract List<Pack> getSelfList();

        protected abstract List<Pack> getOtherList();

        public Pack polyplus$pack() {
            return pack;
        }

        public String getId() {
            return pack.getId();
        }

        public Component getTitle() {
            return pack.getTitle();
        }

        public Component getDescription() {
            return pack.getDescription();
        }

        public Component getExtendedDescription() {
            return pack.getDescription();
        }

        public PackCompatibility getCompatibility() {
            return pack.getCompatibility();
        }

        public PackSource getPackSource() {
            return pack.getPackSource();
        }

        public boolean isFixedPosition() {
            return pack.isFixedPosition();
        }

        public boolean isRequired() {
            return pack.isRequired();
        }

        /** Moves the pack to the other list: to the top of the selected list, or back to the available one. */
        protected void toggleSelection() {
            if (getSelfList().remove(pack)) {
                // This stub always puts a newly selected pack on top of the selected list, unlike
                // Minecraft, which inserts it at the pack's default position (top or bottom) and
                // keeps fixed-position packs in place.
                if (getOtherList() == selected) selected.add(0, pack);
                else getOtherList().add(pack);
                onListChanged.accept(this);
                // Here both a toggle and a move (see move below) hand the repository to the
                // output. In Minecraft, these changes only update the repository's selection, and
                // the output runs just when the screen commits.
                commit();
            }
        }

        protected void move(int offset) {
            List<Pack> list = getSelfList();
            int index = list.indexOf(pack);
            int next = index + offset;
            if (index < 0 || next < 0 || next >= list.size()) return;
            list.remove(index);
            list.add(next, pack);
            onListChanged.accept(this);
            commit();
        }

        public boolean canMoveUp() {
            int index = getSelfList().indexOf(pack);
            return index > 0 && !getSelfList().get(index - 1).isFixedPosition();
        }

        public boolean canMoveDown() {
            int index = getSelfList().indexOf(pack);
            return index >= 0 && index < getSelfList().size() - 1 && !getSelfList().get(index + 1).isFixedPosition();
        }
    }

    class SelectedPackEntry extends EntryBase {
        SelectedPackEntry(Pack pack) {
            super(pack);
        }

        protected List<Pack> getSelfList() {
            return selected;
        }

        protected List<Pack> getOtherList() {
            return unselected;
        }

        public boolean isSelected() {
            return true;
        }

        public void select() {
        }

        public void unselect() {
            toggleSelection();
        }

        public void moveUp() {
            move(-1);
        }

        public void moveDown() {
            move(1);
        }
    }

    class UnselectedPackEntry extends EntryBase {
        UnselectedPackEntry(Pack pack) {
            super(pack);
        }

        protected List<Pack> getSelfList() {
            return unselected;
        }

        protected List<Pack> getOtherList() {
            return selected;
        }

        public boolean isSelected() {
            return false;
        }

        public void select() {
            toggleSelection();
        }

        public void unselect() {
        }

        public void moveUp() {
        }

        public void moveDown() {
        }
    }
}
