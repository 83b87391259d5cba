package app.company.sort;

import com.lorlavo.crystobol.utils.Model;

import java.util.Comparator;

/**
 * Sorts models by ascending sort value; a negative difference puts o1 first.
 */
public class ModelSortValueComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        Model model1 = (Model) o1;
        Model model2 = (Model) o2;

        return (int) (model1.getSortValue() - model2.getSortValue());
    }
}
