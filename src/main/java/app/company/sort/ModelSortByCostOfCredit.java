/*
 * Orders Model objects by getCostOfCredit, lowest first. Both arguments are cast to Model, so
 * comparing anything else throws ClassCastException.
 */
package app.company.sort;

import com.lorlavo.crystobol.utils.Model;

import java.util.Comparator;

/**
 * Sorts models by ascending cost of credit; the lower cost comes first.
 */
public class ModelSortByCostOfCredit implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        Model model1 = (Model) o1;
        Model model2 = (Model) o2;

        return Double.compare(model1.getCostOfCredit(), model2.getCostOfCredit());
    }
}
