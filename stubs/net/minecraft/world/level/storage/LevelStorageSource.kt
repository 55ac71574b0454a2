// Stand-in for Minecraft's saves folder (host class, not rebuilt): the world folders in it (a folder
// with a level.dat), their summaries (name, game mode, hardcore and commands from level.dat, last
// played = level.dat's time), and an access to one world that can give its paths, rename it (level.dat's
// LevelName), delete it or back it up into the backups folder as a zip.
package net.minecraft.world.level.storage

import java.io.DataOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CompletableFuture
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.NbtAccounter
import net.minecraft.nbt.NbtIo
import net.minecraft.network.chat.Component
import net.minecraft.world.level.validation.ContentValidationException
import net.minecraft.world.level.validation.DirectoryValidator
import net.minecraft.world.level.validation.ForbiddenSymlinkInfo

class LevelStorageSource(private val baseDir: Path, private val backupDir: Path, private val validator: DirectoryValidator) {
    class LevelDirectory(val path: Path) {
        fun directoryName(): String = path.fileName.toString()

        fun dataFile(): Path = path.resolve(LevelResource.LEVEL_DATA_FILE.id)

        fun iconFile(): Path = path.resolve(LevelResource.ICON_FILE.id)
    }

    class LevelCandidates(val levels: List<LevelDirectory>) : Iterable<LevelDirectory> {
        fun isEmpty(): Boolean = levels.isEmpty()

        override fun iterator(): Iterator<LevelDirectory> = levels.iterator()
    }

    fun getBaseDir(): Path = baseDir

    fun getBackupPath(): Path = backupDir

    /** The world folders in the saves folder. */
    fun findLevelCandidates(): LevelCandidates {
        try {
            Files.createDirectories(baseDir)
            Files.list(baseDir).use { files ->
                return LevelCandidates(files.filter { Files.isDirectory(it) && Files.isRegularFile(it.resolve("level.dat")) }.map(::LevelDirectory).toList())
            }
        } catch (e: IOException) {
            throw LevelStorageException(Component.translatable("selectWorld.load_folder_access"))
        }
    }

    fun loadLevelSummaries(candidates: LevelCandidates): CompletableFuture<List<LevelSummary>> =
        CompletableFuture.supplyAsync { candidates.map(::summary) }

    private fun summary(directory: LevelDirectory): LevelSummary {
        val id = directory.directoryName()
        if (forbiddenSymlinks(directory.path).isNotEmpty()) return LevelSummary.SymlinkLevelSummary(id, directory.iconFile())
        return try {
            val played = Files.getLastModifiedTime(directory.dataFile()).toMillis()
            val data = WorldData.parse(readDataTag(directory.dataFile()), id)
            LevelSummary(id, data.levelName, played, data.gameType, data.isHardcore, data.isAllowCommands, directory.iconFile(), Files.exists(directory.path.resolve("session.lock.held")))
        } catch (e: Exception) {
            LevelSummary.CorruptedLevelSummary(id, directory.iconFile(), 0L)
        }
    }

    private fun forbiddenSymlinks(path: Path): List<ForbiddenSymlinkInfo> =
        ArrayList<ForbiddenSymlinkInfo>().also { issues -> if (Files.isSymbolicLink(path)) validator.validateSymlink(path, issues) }

    /** An access to world [levelId] once its folder holds no forbidden symlink. */
    fun validateAndCreateAccess(levelId: String): LevelStorageAccess {
        val path = baseDir.resolve(levelId)
        val issues = forbiddenSymlinks(path)
        if (Files.isDirectory(path)) validator.validateKnownDirectory(path, issues)
        if (issues.isNotEmpty()) throw ContentValidationException(path, issues)
        return createAccess(levelId)
    }

    fun createAccess(levelId: String): LevelStorageAccess = LevelStorageAccess(levelId)

    inner class LevelStorageAccess(val levelId: String) : AutoCloseable {
        private val levelDirectory = LevelDirectory(baseDir.resolve(levelId))

        fun getLevelPath(resource: LevelResource): Path = levelDirectory.path.resolve(resource.id).normalize()

        /** The world's icon file (it may not exist yet). */
        val iconFile: java.util.Optional<Path> get() = java.util.Optional.of(levelDirectory.iconFile())

        fun getSummary(): LevelSummary = summary(levelDirectory)

        /** The summary, read afresh (the stand-in fixes nothing). */
        fun fixAndGetSummary(): LevelSummary = getSummary()

        /** Renames the world: level.dat's LevelName, trimmed, the rest of its Data kept. */
        fun renameLevel(name: String) {
            val data = levelDirectory.dataFile()
            val tag = readDataTag(data).apply { putString("LevelName", name.trim()) }
            DataOutputStream(GZIPOutputStream(Files.newOutputStream(data)).buffered()).use { NbtIo.write(CompoundTag().apply { put("Data", tag) }, it) }
        }

        fun deleteLevel() {
            Files.walk(levelDirectory.path).use { files -> files.sorted(Comparator.reverseOrder()).forEach(Files::delete) }
        }

        /** Zips the world into the backups folder; the zip's size in bytes. */
        fun makeWorldBackup(): Long {
            Files.createDirectories(backupDir)
            val zip = backupDir.resolve(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")) + "_" + levelId + ".zip")
            ZipOutputStream(Files.newOutputStream(zip)).use { out ->
                Files.walk(levelDirectory.path).use { files ->
                    files.filter { Files.isRegularFile(it) }.forEach { file ->
                        out.putNextEntry(ZipEntry(levelId + "/" + levelDirectory.path.relativize(file).toString().replace('\\', '/')))
                        Files.copy(file, out)
                        out.closeEntry()
                    }
                }
            }
            return Files.size(zip)
        }

        override fun close() {}

        fun safeClose() = close()
    }

    companion object {
        /** The Data compound of the (gzipped) level.dat [file]; empty when there is none, or the file is empty (an older stand-in's save). */
        @JvmStatic
        fun readDataTag(file: Path): CompoundTag =
            if (!Files.exists(file) || Files.size(file) == 0L) CompoundTag()
            else Files.newInputStream(file).use { NbtIo.readCompressed(it, NbtAccounter.create(Long.MAX_VALUE)) }.getCompoundOrEmpty("Data")
    }
}
