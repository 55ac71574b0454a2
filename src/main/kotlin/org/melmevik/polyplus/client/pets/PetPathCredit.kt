/*
 * Meters node expansions against a per-step budget and a separate work ceiling. begin adds the
 * carry to the new budget, affordable and charge gate and record each expansion, and end sets the
 * next carry and reports how much budget was consumed. reset clears the carry between searches.
 */
package org.melmevik.polyplus.client.pets

/**
 * Turns a search step's budget into node expansions, carrying unspent budget toward the next
 * expansion into the following step.
 */
class PetPathCredit {
    /**
     * Budget carried from the previous step toward the next expansion. It is capped at one
     * expansion's cost, and dropped once the search stops.
     */
    var credit = 0
        private set

    /** Work charged in the current step. */
    var work = 0
        private set

    /** Cost of one expansion in this step. */
    private var cost = 1
    private var budget = 0
    private var headroom = 0

    /** What this step may still spend: the carry plus this step's budget. */
    private var available = 0

    fun reset() {
        credit = 0
        work = 0
    }

    /** Arms a step: the previous step's carry plus this step's budget. */
    fun begin(cost: Int, budget: Int, headroom: Int) {
        this.cost = cost
        this.budget = budget
        this.headroom = headroom
        available = credit + budget
        work = 0
    }

    /**
     * An expansion needs both the full cost in available credit and room under headroom.
     */
    fun affordable(): Boolean = available >= cost && work + cost <= headroom

    fun charge() {
        available -= cost
        work += cost
    }

    /**
     * Stores the carry into the next step and returns how much of this step's budget was spent.
     */
    fun end(searching: Boolean): Int {
        // The carry never exceeds one expansion's cost; any surplus is dropped.
        credit = if (searching) minOf(available, cost) else 0
        // The carry counts as spent. With cost 3, budget 10 and headroom 3, one expansion leaves
        // 7, so 3 is carried and 10 − 4 = 6 is reported.
        return budget - minOf(budget, available - credit)
    }
}
