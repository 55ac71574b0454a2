package org.melmevik.polyplus.client.stats

/**
 * One vanilla `stats.json` custom statistic. [nested] is the key under `minecraft:custom` in a nested
 * (modern) file; [flat] is the dotted name in a legacy flat file. Multi-distance stats simply add the
 * per-movement buckets together.
 */
enum class VanillaStat(val nested: List<String>, val flat: List<String>) {
    /**
     * Both nested keys are read and summed, so a file with either name gives the play ticks.
     */
    PlayTicks(listOf("play_time", "play_one_minute"), listOf("stat.playOneMinute")),
    Deaths(listOf("deaths"), listOf("stat.deaths")),
    MobKills(listOf("mob_kills"), listOf("stat.mobKills")),
    PlayerKills(listOf("player_kills"), listOf("stat.playerKills")),
    /**
     * The nested total adds walking, sprinting and crouching; the flat total reads walking alone.
     */
    WalkedCm(listOf("walk_one_cm", "sprint_one_cm", "crouch_one_cm"), listOf("stat.walkOneCm")),
    Jumps(listOf("jump"), listOf("stat.jump")),
    FishCaught(listOf("fish_caught"), listOf("stat.fishCaught")),
    VillagerTrades(listOf("traded_with_villager"), listOf("stat.tradedWithVillager")),
    AnimalsBred(listOf("animals_bred"), listOf("stat.animalsBred")),
}
