// Stand-in for the game's depth comparison (renderpearl; host library, not rebuilt).
package com.mojang.renderpearl.api.pipeline

enum class CompareOp { ALWAYS_PASS, LESS_THAN, LESS_THAN_OR_EQUAL, EQUAL, GREATER_THAN_OR_EQUAL, GREATER_THAN, NEVER_PASS }
