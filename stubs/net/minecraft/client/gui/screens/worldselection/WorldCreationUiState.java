// Stand-in for Minecraft's new-world form state (host class, not rebuilt): name and target folder,
// seed, game mode, difficulty, commands, bonus chest, structures, world type, game rules and the
// creation context; listeners hear every change.
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

/**
 * Holds the new-world form's values, and each setter calls onChanged so that every registered
 * listener gets this state again. Some getters derive their result instead of returning the stored
 * field: a world type whose preset path is debug_all_block_states reports the DEBUG mode, peaceful
 * difficulty and commands on, and hardcore forces hard difficulty and commands off. The preset
 * lists are filled once in the constructor from WorldPreset.NORMAL and WorldPreset.ALT, and the
 * world type starts as the first normal entry. The target folder is recomputed from each new name.
 */
public class WorldCreationUiState {
    public enum SelectedGameMode {
        SURVIVAL,
        HARDCORE,
        CREATIVE,
        DEBUG
    }

    /** A world type on offer: its preset, or none for a world whose settings fit no preset. */
    public record WorldTypeEntry(Holder<WorldPreset> preset) {
        public Component describePreset() {
            if (preset == null) return Component.translatable("generator.custom");
            return preset.unwrapKey()
                .map(key -> (Component) Component.translatable("generator." + key.identifier().getNamespace() + "." + key.identifier().getPath()))
                .orElse(Component.translatable("generator.custom"));
        }
    }

    private final List<Consumer<WorldCreationUiState>> listeners = new ArrayList<>();
    private final Path savesDirectory;
    private String name = "New World";
    private String targetFolder;
    private String seed = "";
    private SelectedGameMode gameMode = SelectedGameMode.SURVIVAL;
    private Difficulty difficulty = Difficulty.NORMAL;
    private Boolean allowCommands;
    private boolean bonusChest;
    private boolean generateStructures = true;
    private WorldCreationContext settings;
    private GameRules gameRules;
    private WorldTypeEntry worldType;
    private final List<WorldTypeEntry> normalPresetList = new ArrayList<>();
    private final List<WorldTypeEntry> altPresetList = new ArrayList<>();

    public WorldCreationUiState(Path savesDirectory, WorldCreationContext settings) {
        this.savesDirectory = savesDirectory;
        this.settings = settings;
        this.gameRules = new GameRules(settings.dataConfiguration().enabledFeatures());
        for (Holder<WorldPreset> preset : WorldPreset.NORMAL) normalPresetList.add(new WorldTypeEntry(preset));
        for (Holder<WorldPreset> preset : WorldPreset.ALT) altPresetList.add(new WorldTypeEntry(preset));
        this.worldType = normalPresetList.get(0);
        this.targetFolder = findResultFolder(name);
    }

    public void addListener(Consumer<WorldCreationUiState> listener) {
        listeners.add(listener);
    }

    public void onChanged() {
        for (Consumer<WorldCreationUiState> listener : listeners) listener.accept(this);
    }

    /** A folder name made from [name] that no world in the saves folder has yet ("World", "World (1)", …). */
    private String findResultFolder(String name) {
        String base = name.trim().replaceAll("[\\\\/:*?\"<>|.]", "_");
        if (base.isEmpty()) base = "World";
        String folder = base;
        for (int i = 1; savesDirectory != null && Files.exists(savesDirectory.resolve(folder)); i++) folder = base + " (" + i + ")";
        return folder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        this.targetFolder = findResultFolder(name);
        onChanged();
    }

    public String getTargetFolder() {
        return targetFolder;
    }

    public String getSeed() {
        return seed;
    }

    public void setSeed(String seed) {
        this.seed = seed;
        onChanged();
    }

    public SelectedGameMode getGameMode() {
        return isDebug() ? SelectedGameMode.DEBUG : gameMode;
    }

    public void setGameMode(SelectedGameMode gameMode) {
        this.gameMode = gameMode;
        onChanged();
    }

    public Difficulty getDifficulty() {
        if (isDebug()) return Difficulty.PEACEFUL;
        return gameMode == SelectedGameMode.HARDCORE ? Difficulty.HARD : difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
        onChanged();
    }

    public boolean isHardcore() {
        return getGameMode() == SelectedGameMode.HARDCORE;
    }

    /** Commands default to on in creative and debug worlds, off otherwise, until set. */
    public boolean isAllowCommands() {
        if (isDebug()) return true;
        if (isHardcore()) return false;
        return allowCommands != null ? allowCommands : gameMode == SelectedGameMode.CREATIVE;
    }

    public void setAllowCommands(boolean allowCommands) {
        this.allowCommands = allowCommands;
        onChanged();
    }

    public boolean isBonusChest() {
        return bonusChest;
    }

    public void setBonusChest(boolean bonusChest) {
        this.bonusChest = bonusChest;
        onChanged();
    }

    public boolean isGenerateStructures() {
        return generateStructures;
    }

    public void setGenerateStructures(boolean generateStructures) {
        this.generateStructures = generateStructures;
        onChanged();
    }

    public boolean isDebug() {
        return worldType.preset() != null && worldType.preset().unwrapKey()
            .map(key -> key.identifier().getPath().equals("debug_all_block_states")).orElse(false);
    }

    public WorldTypeEntry getWorldType() {
        return worldType;
    }

    public void setWorldType(WorldTypeEntry worldType) {
        this.worldType = worldType;
        onChanged();
    }

    public List<WorldTypeEntry> getNormalPresetList() {
        return normalPresetList;
    }

    public List<WorldTypeEntry> getAltPresetList() {
        return altPresetList;
    }

    /** The editor of the selected world type, if it has one (the stand-in has the superflat one). */
    public PresetEditor getPresetEditor() {
        if (worldType.preset() == null) return null;
        return worldType.preset().unwrapKey().map(key -> PresetEditor.EDITORS.get(key.identifier())).orElse(null);
    }

    public WorldCreationContext getSettings() {
        return settings;
    }

    /** Intermediary name of {@link #getSettings}. */
    public WorldCreationContext method_48728() {
        return getSettings();
    }

    public void setSettings(WorldCreationContext settings) {
        this.settings = settings;
        onChanged();
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public void setGameRules(GameRules gameRules) {
        this.gameRules = gameRules;
        onChanged();
    }
}
