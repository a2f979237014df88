/*
 * Records the periods of regular, member and cluster affiliation in three separate sets. Each set
 * is created on first use, so null means no period of that kind was added. Periods enter through
 * add or merge, pass through WorksManager.periodExpand and are merged with overlapping or adjacent
 * neighbours inside their set. Queries by Type combine the sets on the fly, with MEMBER also
 * covering regular periods and ANY covering all three, and the stored sets are left unchanged.
 */
package jp.ac.ixteria.edb.works;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDoc;

public class AffiliatePeriod {
    /**
     * Supplies period expansion, date rounding and month counting to every set; copies made by
     * duplicate share it.
     */
    WorksManager manager;
    /**
     * Stays null until the first regular period arrives; affiliated tests this null-ness, not the
     * set's size.
     */
    PeriodSet ps_regular = null;
    PeriodSet ps_member = null;
    PeriodSet ps_cluster = null;

    public AffiliatePeriod(WorksManager mgr) {
        manager = mgr;
    }

    // PeriodSet
    @SuppressWarnings("serial")
    private class PeriodSet extends TreeSet<EdbDate2> {

        PeriodSet() {
            super();
        }

        PeriodSet(EdbDate2 p) {
            super();
            add(p);
        }

        /**
         * Goes through the overridden add, so each element is expanded and the set is re-merged
         * after each insertion.
         */
        PeriodSet(Collection<EdbDate2> set) {
            for (EdbDate2 p : set) {
                add(manager.periodExpand(p));
            }
        }

        /**
         * True when p2's floored start is at most one unit after p1's ceiled end; a negative gap,
         * where p2 starts before p1 ends, also counts.
         */
        private boolean isAdjacent(EdbDate2 p1, EdbDate2 p2) {
            EdbDate dd1 = manager.dateCeil(p1.getDateTo());
            EdbDate dd2 = manager.dateFloor(p2.getDateFrom());
            return dd2.intValue() - dd1.intValue() <= 1;
        }

        // merges overlapping or adjacent periods
        private void shrink() {
            if (size() < 2) {
                return;
            }
            // Snapshots the sorted elements and empties the set, then rebuilds it by folding each
            // period into the running period p.
            EdbDate2[] array = toArray(new EdbDate2[0]);
            clear();
            EdbDate2 p = manager.periodExpand(array[0]);
            for (int i = 1; i < array.length; i++) {
                EdbDate2 p2 = manager.periodExpand(array[i]);
                // Example: for sorted A, B, C where A overlaps B and C stands apart, A and B join
                // into p, p is stored when C fails to join, and C is stored after the loop.
                if (p.isOverlap(p2) || isAdjacent(p, p2)) {
                    p = p.union(p2);
                    continue;
                }
                // super.add stores the period without expanding it again and without calling
                // shrink from inside shrink.
                super.add(p);
                p = p2;
            }
            super.add(p);
        }

        public boolean add(EdbDate2 p) {
            super.add(manager.periodExpand(p));
            shrink();
            return true;
        }

        @Override
        public boolean addAll(Collection<? extends EdbDate2> set) {
            boolean b = false;
            for (EdbDate2 p : set) {
                add(manager.periodExpand(p));
            }
            return true;
        }

        /**
         * True as soon as any stored period contains d by isInner.
         */
        boolean affiliatedAt(EdbDate d) {
            for (EdbDate2 p : this) {
                if (p.isInner(d)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Builds a separate set through the collection constructor, so adds to the copy leave this
         * set's membership unchanged.
         */
        PeriodSet duplicate() {
            return new PeriodSet(this);
        }
    }

    /**
     * Copies only existing sets, so a null set stays null and affiliated answers the same for the
     * copy.
     */
    public AffiliatePeriod duplicate() {
        AffiliatePeriod ap = new AffiliatePeriod(manager);
        if (ps_regular != null) {
            ap.ps_regular = ps_regular.duplicate();
        }
        if (ps_member != null) {
            ap.ps_member = ps_member.duplicate();
        }
        if (ps_cluster != null) {
            ap.ps_cluster = ps_cluster.duplicate();
        }
        return ap;
    }
    
    public static enum Type {
        REGULAR, // regular affiliated
        MEMBER, // regular + special member affiliated
        CLUSTER, // cluster affiliated
        ANY; // member + cluster affiliated
    };

    // add
    public void add(Type t, EdbDate2 p) {
        // A null period is ignored without creating a set; ANY reaches the default branch and is
        // not stored.
        if (p == null) {
            return;
        }
        // The set holds p.duplicate(), not the caller's object.
        p = p.duplicate();
        switch (t) {
            case REGULAR:
                if (ps_regular == null) {
                    ps_regular = new PeriodSet(p);
                } else {
                    ps_regular.add(p);
                }
                break;
            case MEMBER:
                if (ps_member == null) {
                    ps_member = new PeriodSet(p);
                } else {
                    ps_member.add(p);
                }
                break;
            case CLUSTER:
                if (ps_cluster == null) {
                    ps_cluster = new PeriodSet(p);
                } else {
                    ps_cluster.add(p);
                }
                break;
            default:
                break;
        }
    }

    /**
     * True when no set exists or every existing set is empty, whereas affiliated only asks whether
     * a set exists.
     */
    public boolean isEmpty() {
        if (ps_regular != null && !ps_regular.isEmpty()) {
            return false;
        }
        if (ps_member != null && !ps_member.isEmpty()) {
            return false;
        }
        if (ps_cluster != null && !ps_cluster.isEmpty()) {
            return false;
        }
        return true;
    }

    public void merge(AffiliatePeriod ap) {
        if (ap == this) {
            return;
        }
        // For each set of ap, a missing local set is first created empty and then filled from a
        // copy of ap's set.
        if (ap.ps_regular != null) {
            if (ps_regular == null) {
                ps_regular = new PeriodSet();
            }
            ps_regular.addAll(ap.ps_regular.duplicate());
        }
        if (ap.ps_member != null) {
            if (ps_member == null) {
                ps_member = new PeriodSet();
            }
            ps_member.addAll(ap.ps_member.duplicate());
        }
        if (ap.ps_cluster != null) {
            if (ps_cluster == null) {
                ps_cluster = new PeriodSet();
            }
            ps_cluster.addAll(ap.ps_cluster.duplicate());
        }
    }

    /**
     * MEMBER is true for a member or regular period containing d, and ANY for a period in any of
     * the three sets; null sets never match.
     */
    public boolean affiliatedAt(Type t, EdbDate d) {
        switch (t) {
            case REGULAR:
                if (ps_regular != null && ps_regular.affiliatedAt(d)) {
                    return true;
                }
                break;
            case MEMBER:
                if (ps_member != null && ps_member.affiliatedAt(d)) {
                    return true;
                }
                if (ps_regular != null && ps_regular.affiliatedAt(d)) {
                    return true;
                }
                break;
            case CLUSTER:
                if (ps_cluster != null && ps_cluster.affiliatedAt(d)) {
                    return true;
                }
                break;
            case ANY:
                if (ps_member != null && ps_member.affiliatedAt(d)) {
                    return true;
                }
                if (ps_regular != null && ps_regular.affiliatedAt(d)) {
                    return true;
                }
                if (ps_cluster != null && ps_cluster.affiliatedAt(d)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Looks only at whether the sets exist, never at their periods, with the same MEMBER and ANY
     * widening as affiliatedAt.
     */
    public boolean affiliated(Type t) {
        switch (t) {
            case REGULAR:
                if (ps_regular != null) {
                    return true;
                }
                break;
            case MEMBER:
                if (ps_member != null) {
                    return true;
                }
                if (ps_regular != null) {
                    return true;
                }
                break;
            case CLUSTER:
                if (ps_cluster != null) {
                    return true;
                }
                break;
            case ANY:
                if (ps_member != null) {
                    return true;
                }
                if (ps_regular != null) {
                    return true;
                }
                if (ps_cluster != null) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Combines sets without touching the stored ones: the first source is duplicated before
     * another is added, and a lone source is used as is. Example: for MEMBER with member Jan–Jun
     * and regular Apr–Sep, the copied member set receives the regular period and the overlap
     * merges them into one period.
     */
    public Set<EdbDate2> get(Type t) {
        PeriodSet ps = null;
        switch (t) {
            case REGULAR:
                ps = ps_regular;
                break;
            case MEMBER:
                ps = ps_member;
                if (ps != null) {
                    if (ps_regular != null) {
                        ps = ps.duplicate();
                        ps.addAll(ps_regular);
                    }
                } else {
                    ps = ps_regular;
                }
                break;
            case CLUSTER:
                ps = ps_cluster;
                break;
            case ANY:
                ps = ps_member;
                if (ps != null) {
                    if (ps_regular != null) {
                        ps = ps.duplicate();
                        ps.addAll(ps_regular);
                    }
                } else {
                    ps = ps_regular;
                }
                if (ps != null) {
                    if (ps_cluster != null) {
                        ps = ps.duplicate();
                        ps.addAll(ps_cluster);
                    }
                } else {
                    ps = ps_cluster;
                }
                break;
            default:
                break;
        }
        // Always a fresh plain TreeSet, empty when no source exists; adding to it neither merges
        // periods nor changes this object.
        return ps != null ? new TreeSet<>(ps) : new TreeSet<>();
    }

    /**
     * Because get has already merged overlaps, time covered by both a member and a regular period
     * counts once for MEMBER and ANY.
     */
    public double getMonths(Type t) {
        double months = 0. ;
        for (EdbDate2 p : get(t)) {
            months += manager.periodToMonths(p);
        }
        return months;
    }

    public double getMonths(Type t, EdbDate2 base) {
        double months = 0. ;
        for (EdbDate2 p : get(t)) {
            months += manager.periodToMonths(p.intersection(base));
        }
        return months;
    }

    /**
     * null when the type has no periods.
     */
    public EdbDate2 union(Type t) {
        EdbDate2 p2 = null;
        for (EdbDate2 p : get(t)) {
            p2 = (p2==null) ? p : p2.union(p);
        }
        return p2;
    }

    /**
     * Lists each stored set separately, regular then member then cluster, so member rows do not
     * repeat regular periods. Each row is a copy of prefixes plus the start, the end and the type
     * name.
     */
    public EdbDoc.Container dumpPeriods(EdbDoc.Container prefixes) {
        EdbDoc.Container rows = new EdbDoc.Container();
        if (ps_regular != null) {
            for (EdbDate2 date2 : ps_regular) {
                EdbDoc.Container row = prefixes.duplicate();
                int from = date2.getDateFrom().intValue();
                row.add(EdbDoc.createCell(new EdbDoc.IntegerText(from, "" + from)));
                int to = date2.getDateTo().intValue();
                row.add(EdbDoc.createCell(new EdbDoc.IntegerText(to, "" + to)));
                row.add(EdbDoc.createCell("REGULAR"));
                rows.add(row);
            }
        }
        if (ps_member != null) {
            for (EdbDate2 date2 : ps_member) {
                EdbDoc.Container row = prefixes.duplicate();
                int from = date2.getDateFrom().intValue();
                row.add(EdbDoc.createCell(new EdbDoc.IntegerText(from, "" + from)));
                int to = date2.getDateTo().intValue();
                row.add(EdbDoc.createCell(new EdbDoc.IntegerText(to, "" + to)));
                row.add(EdbDoc.createCell("MEMBER"));
                rows.add(row);
            }
        }
        if (ps_cluster != null) {
            for (EdbDate2 date2 : ps_cluster) {
                EdbDoc.Container row = prefixes.duplicate();
                int from = date2.getDateFrom().intValue();
                row.add(EdbDoc.createCell(new EdbDoc.IntegerText(from, "" + from)));
                int to = date2.getDateTo().intValue();
                row.add(EdbDoc.createCell(new EdbDoc.IntegerText(to, "" + to)));
                row.add(EdbDoc.createCell("CLUSTER"));
                rows.add(row);
            }
        }
        return rows;
    }
}
