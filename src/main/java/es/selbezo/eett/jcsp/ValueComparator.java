/*
 * Orders cells by the weights held in a map from cell to weight, heaviest first, so that
 * CspHeuristicManager.cleanSuppressions tries to remove the costliest secondary suppressions
 * first. Ties of weight are broken by cell number, so two different cells are never equal and a
 * TreeMap sorted with it keeps every cell.
 */
package es.selbezo.eett.jcsp;

import java.util.Comparator;
import java.util.Map;

public class ValueComparator implements Comparator<Integer> {

    private Map<Integer, Double> base;

    public ValueComparator(Map<Integer, Double> base) {
        this.base = base;
    }

    @Override
    public int compare(Integer a, Integer b) {
        int byWeight = base.get(b).compareTo(base.get(a));
        return byWeight != 0 ? byWeight : a.compareTo(b);
    }
}
