// Stand-in for Minecraft's AdvancementProgress: which criteria of an advancement a player has.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final List<String> criteria;
    private final Set<String> completed = new LinkedHashSet<>();

    public AdvancementProgress(List<String> criteria) {
        this.criteria = criteria;
    }

    /**
     * Needs every criterion, where Minecraft needs one criterion from each requirement group, so
     * OR-ed requirements behave differently.
     */
    public boolean m_8193_() {
        return !criteria.isEmpty() && completed.containsAll(criteria);
    }

    public boolean m_8196_(String criterion) {
        return criteria.contains(criterion) && completed.add(criterion);
    }

    public boolean m_8209_(String criterion) {
        return completed.remove(criterion);
    }

    public Iterable<String> m_8219_() {
        List<String> remaining = new ArrayList<>(criteria);
        remaining.removeAll(completed);
        return remaining;
    }

    public Iterable<String> m_8220_() {
        return new ArrayList<>(completed);
    }
}
