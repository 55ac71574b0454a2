/*
 * Pairs generated getters and setters for fields of C_90716798. Six fields, from f_97440845
 * through f_44149367, can be both read and written. Three booleans can only be written, and field
 * f_03265332 can only be read.
 */
package org.melmevik.polyplus.mixin.client.access;

import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_90716798;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(C_90716798.class)
public interface WorldLegacyCreateAccessor {

    @Accessor("f_03265332")
    C_85740840 polyplusParent();

    @Accessor("f_97440845")
    String polyplusWorldName();

    @Accessor("f_44289438")
    String polyplusSeed();

    @Accessor("f_24567665")
    String polyplusGameModeName();

    @Accessor("f_73479766")
    boolean polyplusStructures();

    @Accessor("f_71657033")
    boolean polyplusAllowCommands();

    @Accessor("f_44149367")
    int polyplusGeneratorType();

    /**
     * Writes the same field that polyplusWorldName reads, so a value set here is what that getter
     * returns next.
     */
    @Accessor("f_97440845")
    void polyplusSetWorldName(String worldName);

    @Accessor("f_44289438")
    void polyplusSetSeed(String seed);

    @Accessor("f_24567665")
    void polyplusSetGameModeName(String gameModeName);

    @Accessor("f_73479766")
    void polyplusSetStructures(boolean structures);

    @Accessor("f_71657033")
    void polyplusSetAllowCommands(boolean allowCommands);

    /**
     * This flag and the two after it have no getter, so callers can set them but cannot read them
     * back.
     */
    @Accessor("f_84030781")
    void polyplusSetCheatsEnabled(boolean cheatsEnabled);

    @Accessor("f_23198659")
    void polyplusSetBonusChest(boolean bonusChest);

    @Accessor("f_94364941")
    void polyplusSetHardcore(boolean hardcore);

    @Accessor("f_44149367")
    void polyplusSetGeneratorType(int generatorType);
}
