/*
 * Orders Model objects for a sort by their getApr values, lowest first, using Double.compare,
 * which places NaN after every number.
 */
package app.company.sort;

import com.lorlavo.crystobol.utils.Model;

import java.util.Comparator;

/**
 * Sorts models by ascending APR; the lower APR comes first.
 */
public class ModelSortByApr implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        Model model1 = (Model) o1;
        Model model2 = (Model) o2;

        return Double.compare(model1.getApr(), model2.getApr());
    }
}
