package io.github.midetia.blueprint.projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Round-robin scheduling of matchers: a start index picks which matcher leads,
 * a shared work budget is apportioned over the remaining visits, and every
 * matcher is offered its slice in rotation order.
 */
final class ProjectionMatcherRoundRobin {

    /**
     * Static helpers only, so instances are never created.
     */
    private ProjectionMatcherRoundRobin() {
    }

    /**
     * Matcher indexes in the order the round visits them: {@code startIndex}
     * leads, then {@code startIndex + 1} modulo the matcher count, never
     * revisiting a matcher that is already in the round.
     *
     * @param matcherCount matcher count; non-positive disables the round
     * @param startIndex the leading matcher; any value is folded into range
     * @param maximumVisits upper bound on visits in the round; non-positive disables it
     * @return the distinct matcher indexes to visit, leading first
     */
    static List<Integer> visitOrder(int matcherCount, int startIndex, int maximumVisits) {
        if (matcherCount <= 0 || maximumVisits <= 0) {
            return List.of();
        }
        // floorMod keeps a negative start in range where % would not: startIndex -1 with 4
        // matchers leads at 3, not -1.
        int lead = Math.floorMod(startIndex, matcherCount);
        // Capping at the matcher count keeps the round from wrapping around to a matcher it
        // already holds.
        int visits = Math.min(matcherCount, maximumVisits);
        List<Integer> order = new ArrayList<>(visits);
        for (int visit = 0; visit < visits; visit++) {
            order.add((lead + visit) % matcherCount);
        }
        // The returned list cannot be modified, so callers cannot alter the round.
        return List.copyOf(order);
    }

    /**
     * One remaining matcher's slice of a shared work budget: the budget split
     * evenly across the matchers still to be offered work, floored at one unit
     * so no matcher is ever offered a zero-unit slice. A non-positive budget
     * or matcher count yields zero.
     *
     * @param remainingBudget the budget still left across the remaining matchers
     * @param remainingMatchers matchers still to be offered work
     * @return the current matcher's slice
     */
    static int sliceBudget(int remainingBudget, int remainingMatchers) {
        if (remainingBudget <= 0 || remainingMatchers <= 0) {
            return 0;
        }
        // Integer division floors, so 10 units over 3 matchers gives 3. The floor of one means
        // slices can exceed the budget: 2 units over 5 matchers still offers 1 each.
        return Math.max(1, remainingBudget / remainingMatchers);
    }

    /**
     * The lead for the next round: the current lead advanced by however many
     * matchers the round visited, so successive rounds rotate through every
     * matcher instead of re-leading with the same one.
     *
     * @param matcherCount matcher count; non-positive collapses the cursor
     * @param startIndex the lead used for the round just run
     * @param visits how many matchers the round visited
     * @return the next round's lead
     */
    static int nextStartIndex(int matcherCount, int startIndex, int visits) {
        if (matcherCount <= 0) {
            return 0;
        }
        // With 4 matchers, lead 3 and 2 visits, the next lead is 1. floorMod keeps a negative sum
        // in range.
        return Math.floorMod(startIndex + visits, matcherCount);
    }
}
