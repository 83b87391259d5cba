/*
 * Shows a list of loan products parsed from a JSON string passed in the fragment's arguments, and
 * lets the user re-sort it by two comparators. The static list models is shared with a static
 * adapter, so every sort or reload mutates it in place and then notifies the adapter.
 * showLoanTerms opens a full-screen popup with three cards of loan terms and a pie chart, fills
 * loanParams from the product map and Session, and after a confirm dialog either posts the request
 * or opens ValidationActivity. sendLoanRequest posts loanParams with a bearer token behind a
 * loader popup, and onRequestReceived reports an api_code of "1010". onCreate must run before
 * showLoanTerms, and showLoanTerms before onRequestReceived, because of the fields each one sets.
 */
package com.lorlavo.crystobol.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorlavo.crystobol.Adaptor.BorrowMoneyInstitutionAdaptor;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.activites.BorrowMoneyActivity;
import com.lorlavo.crystobol.activites.ValidationActivity;
import com.lorlavo.crystobol.utils.BorrowMoneyChartTemp;
import com.lorlavo.crystobol.utils.Model;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Special;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;

import app.company.sort.ModelSortByApr;
import app.company.sort.ModelSortByCostOfCredit;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most state here is public or static, and other classes can reach it through instance. The list
 * and adapter outlive any one view and are rebuilt in each onCreateView.
 */
public class BorrowMoneyInstitutionsFragment extends Fragment {
    /**
     * Created lazily by getInstance and overwritten with this in onCreate, so it points at the
     * latest instance whose onCreate has run.
     */
    public static BorrowMoneyInstitutionsFragment instance;
    /**
     * Static and shared by every instance. onCreateView replaces it with a new list and hands that
     * list to the adapter. Sorting and loadInstitutions then change that same list object in
     * place, which is how the adapter sees their results. Pointing this field at a different list
     * anywhere else would cut it off from the adapter until the next onCreateView.
     */
    public static List<Model> models = new ArrayList<>();

    /**
     * Assigned anew on each showLoanTerms call. The close button dismisses it, and so does the OK
     * button of onRequestReceived, which therefore depends on showLoanTerms having run first.
     */
    public PopupWindow popupWindow;
    /**
     * The two sort tabs. A click gives the tapped tab rounded_layout_white and the other tab
     * rounded_layout_all_white, then re-sorts.
     */
    public TextView filterAprView, filterCostView;

    /**
     * Set in onCreate to the hosting activity. showLoanTerms uses it to get a LayoutInflater, so
     * it is null if called before onCreate.
     */
    public Context mContext;
    /**
     * Static and rebuilt in onCreateView over the current models list. Every list change here ends
     * with notifyDataSetChanged on it.
     */
    public static BorrowMoneyInstitutionAdaptor adapter;

    /**
     * Created in onCreate. It supplies the access token, the fallback Firebase token, the user's
     * contact and location fields, and the session-expiry and password-change checks.
     */
    public Session session;
    /**
     * Both come from R.id.institution_house, so they hold the same view. The terms popup is shown
     * over institutionHouseAnchor and the loading popup over institutionHouse; both calls only
     * need a view in the window.
     */
    public View institutionHouse, institutionHouseAnchor;
    /**
     * Read once when the object is built. The tab click handlers compare it with JELLY_BEAN to
     * choose between setBackgroundDrawable and setBackground.
     */
    public int sdkVersion = Build.VERSION.SDK_INT;

    /**
     * Returns the static instance, creating a bare fragment with no arguments only when the field
     * is still null. Once onCreate has run on another fragment, that fragment is returned instead.
     */
    public static BorrowMoneyInstitutionsFragment getInstance() {
        if (instance == null)
            instance = new BorrowMoneyInstitutionsFragment();
        return instance;
    }

    /**
     * Static entry point that applies the ModelSortByApr ordering to the given fragment.
     */
    public static void criteriaOne(BorrowMoneyInstitutionsFragment borrowMoneyInstitutionsFragment) {
        borrowMoneyInstitutionsFragment.sortAnnualPercentage();
    }

    /**
     * Static wrapper around the private sendLoanRequest. The confirm dialog calls it with the
     * filled loanParams map.
     */
    public static void requestLoan(BorrowMoneyInstitutionsFragment borrowMoneyInstitutionsFragment, Map loanParams) {
        borrowMoneyInstitutionsFragment.sendLoanRequest(loanParams);
    }

    /**
     * Static wrapper that re-sorts the given fragment's list with ModelSortByCostOfCredit.
     */
    public static void criteriaTwo(BorrowMoneyInstitutionsFragment borrowMoneyInstitutionsFragment){
        borrowMoneyInstitutionsFragment.sortCostOfCreadit();
    }

    /**
     * Sorts the shared list in place with ModelSortByApr, then shows a toast and calls
     * adapter.notifyDataSetChanged(). The sort has to come first so that call sees the new order.
     */
    private void sortAnnualPercentage() {
        Collections.sort(models, new ModelSortByApr());
        Toast toast = Toast.makeText(getActivity(),
                "Updated...", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        adapter.notifyDataSetChanged();
    }

    /**
     * Same sequence as sortAnnualPercentage, but ordered by ModelSortByCostOfCredit.
     */
    private void sortCostOfCreadit() {
        Collections.sort(models, new ModelSortByCostOfCredit());
        Toast toast = Toast.makeText(getActivity(),
                "Updated...", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Inflates the list layout and attaches a new adapter to a new list before parsing the
     * "response" argument. This order matters because loadInstitutions finishes with
     * adapter.notifyDataSetChanged. The view passed to it must be the one built here, or that call
     * would act on a stale adapter.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_borrow_money_product, container, false);

        institutionHouse = (View) view.findViewById(R.id.institution_house);

        final RecyclerView recyclerView = view.findViewById(R.id.recycler_money_institution);
        institutionHouseAnchor = view.findViewById(R.id.institution_house);

        filterAprView = (TextView) view.findViewById(R.id.filter_with_APR);
        filterCostView = (TextView) view.findViewById(R.id.filter_with_cc);


        // Declares that adapter changes never resize the RecyclerView itself, so a data change
        // does not trigger a full layout of the parent.
        recyclerView.setHasFixedSize(true);

        // Fresh list on every view creation. An adapter built by an earlier onCreateView keeps its
        // own, older list.
        models = new ArrayList<>();

        adapter = new BorrowMoneyInstitutionAdaptor(getActivity(), models);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // The argument must be a JSON object string with a "data" array; the next line parses it
        // into models.
        String response = getArguments().getString("response");
        loadInstitutions(response);


        institutionHouseAnchor.setOnClickListener(view1 -> {
        });

        // APR tab: highlights itself, dims the cost tab, then sorts by annual percentage through
        // criteriaOne.
        filterAprView.setOnClickListener(view1 -> {

            // setBackground only exists from API 16 (JELLY_BEAN), so older devices use the
            // deprecated setBackgroundDrawable.
            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                filterAprView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_layout_white));
                filterCostView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_layout_all_white));
            } else {
                filterAprView.setBackground(getResources().getDrawable(R.drawable.rounded_layout_white));
                filterCostView.setBackground(getResources().getDrawable(R.drawable.rounded_layout_all_white));
            }

            criteriaOne(this);
        });

        // Cost-of-credit tab: highlights itself, dims the APR tab, then sorts through criteriaTwo.
        filterCostView.setOnClickListener(view1 -> {

            if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                filterCostView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_layout_white));
            } else {
                filterCostView.setBackground(getResources().getDrawable(R.drawable.rounded_layout_white));
            }

            filterAprView.setBackground(getResources().getDrawable(R.drawable.rounded_layout_all_white));
            criteriaTwo(this);
        });


        return view;
    }

    /**
     * One map per fragment, reused by every apply click. Each click overwrites the same keys, so
     * the map always holds the values from the most recent click. submitStoredLoanRequest sends
     * whatever it holds at that moment.
     */
    public final Map loanParams = new HashMap();

    /**
     * Every key read below must be present in sourceParams. A value equal to the string "null"
     * hides that row. Any other numeric value must be something whose toString parses as a double.
     * loan_security must be a Boolean. mContext, session and institutionHouseAnchor must already
     * be set, which onCreate and onCreateView do.
     */
    public void showLoanTerms(final Map sourceParams) {
        LayoutInflater layoutInflater
                = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because it becomes the content of a PopupWindow rather than part
        // of the fragment's view tree.
        View popupView = layoutInflater.inflate(R.layout.layout_borrow_institution_terms, null, false);

        PieChart pieChart = popupView.findViewById(R.id.pieChart);

        final TextView
                loan_title = (TextView) popupView.findViewById(R.id.loan_title),
                loan_amount_applied = (TextView) popupView.findViewById(R.id.loan_amount_applied),
                loan_amount_payable = (TextView) popupView.findViewById(R.id.loan_amount_payable),
                loan_cost_of_credit = (TextView) popupView.findViewById(R.id.loan_cost_of_credit),
                loan_duration = (TextView) popupView.findViewById(R.id.loan_duration),
                loan_ir_type = (TextView) popupView.findViewById(R.id.loan_ir_type),
                loan_ir = (TextView) popupView.findViewById(R.id.loan_ir),
                loan_t_interest = (TextView) popupView.findViewById(R.id.loan_t_interest),
                loan_security = (TextView) popupView.findViewById(R.id.loan_security),
                loan_financing = (TextView) popupView.findViewById(R.id.loan_financing),
                loan_insurance = (TextView) popupView.findViewById(R.id.loan_insurance),
                loan_negotiation = (TextView) popupView.findViewById(R.id.loan_negotiation),
                loan_brokerage = (TextView) popupView.findViewById(R.id.loan_brokerage),
                loan_motor = (TextView) popupView.findViewById(R.id.loan_motor),
                loan_property = (TextView) popupView.findViewById(R.id.loan_property),
                loan_valuation = (TextView) popupView.findViewById(R.id.loan_valuation),
                loan_duty = (TextView) popupView.findViewById(R.id.loan_duty),
                loan_other_internal = (TextView) popupView.findViewById(R.id.loan_other_internal),
                loan_other_external = (TextView) popupView.findViewById(R.id.loan_other_external),
                loan_total_internal = (TextView) popupView.findViewById(R.id.loan_total_internal),
                loan_total_external = (TextView) popupView.findViewById(R.id.loan_total_external),
                loan_apr = (TextView) popupView.findViewById(R.id.loan_apr);

        // Each row's container. Its visibility, not the text view's, decides whether the label and
        // value show.
        final LinearLayout
                layout_loan_applied = (LinearLayout) popupView.findViewById(R.id.layout_loan_applied),
                layout_amount_payable = (LinearLayout) popupView.findViewById(R.id.layout_amount_payable),
                layout_cost_of_credit = (LinearLayout) popupView.findViewById(R.id.layout_cost_of_credit),
                layout_duration = (LinearLayout) popupView.findViewById(R.id.layout_duration),
                layout_ir_type = (LinearLayout) popupView.findViewById(R.id.layout_ir_type),
                layout_ir = (LinearLayout) popupView.findViewById(R.id.layout_ir),
                layout_t_interest = (LinearLayout) popupView.findViewById(R.id.layout_t_interest),
                layout_security = (LinearLayout) popupView.findViewById(R.id.layout_security),
                layout_financing = (LinearLayout) popupView.findViewById(R.id.layout_financing),
                layout_insurance = (LinearLayout) popupView.findViewById(R.id.layout_insurance),
                layout_negotiation = (LinearLayout) popupView.findViewById(R.id.layout_negotiation),
                layout_brokerage = (LinearLayout) popupView.findViewById(R.id.layout_brokerage),
                layout_motor = (LinearLayout) popupView.findViewById(R.id.layout_motor),
                layout_property = (LinearLayout) popupView.findViewById(R.id.layout_property),
                layout_valuation = (LinearLayout) popupView.findViewById(R.id.layout_valuation),
                layout_duty = (LinearLayout) popupView.findViewById(R.id.layout_duty),
                layout_other_internal = (LinearLayout) popupView.findViewById(R.id.layout_other_internal),
                layout_other_external = (LinearLayout) popupView.findViewById(R.id.layout_other_external),
                layout_total_internal = (LinearLayout) popupView.findViewById(R.id.layout_total_internal),
                layout_total_external = (LinearLayout) popupView.findViewById(R.id.layout_total_external),
                layout_apr = (LinearLayout) popupView.findViewById(R.id.layout_apr);


        // Arrows for moving between the three cards, one card visible at a time.
        final ImageView
                next_from_one_to_two = (ImageView) popupView.findViewById(R.id.next_to_2),
                next_from_two_to_three = (ImageView) popupView.findViewById(R.id.next_to_3),
                back_from_two_to_one = (ImageView) popupView.findViewById(R.id.back_to_1),
                back_from_three_to_two = (ImageView) popupView.findViewById(R.id.back_to_2);

        final CardView card_one = (CardView) popupView.findViewById(R.id.card_1),
                card_two = (CardView) popupView.findViewById(R.id.card_2),
                card_three = (CardView) popupView.findViewById(R.id.card_3);

        Button apply_loan = (Button) popupView.findViewById(R.id.apply_loan),
                apply_one = (Button) popupView.findViewById(R.id.apply_one),
                apply_two = (Button) popupView.findViewById(R.id.apply_two);

        ImageView close_button = (ImageView) popupView.findViewById(R.id.borrow_close);

        // Every navigation handler sets all three cards explicitly, so the card shown never
        // depends on which was shown before.
        next_from_one_to_two.setOnClickListener(v -> {
            card_one.setVisibility(View.GONE);
            card_two.setVisibility(View.VISIBLE);
            card_three.setVisibility(View.GONE);
        });

        next_from_two_to_three.setOnClickListener(v -> {
            card_one.setVisibility(View.GONE);
            card_two.setVisibility(View.GONE);
            card_three.setVisibility(View.VISIBLE);
        });

        back_from_two_to_one.setOnClickListener(v -> {
            card_one.setVisibility(View.VISIBLE);
            card_two.setVisibility(View.GONE);
            card_three.setVisibility(View.GONE);
        });

        back_from_three_to_two.setOnClickListener(v -> {
            card_one.setVisibility(View.GONE);
            card_two.setVisibility(View.VISIBLE);
            card_three.setVisibility(View.GONE);
        });

        // Grouped digits and exactly two decimals, with the default locale's separators and
        // half-even rounding. For example, 150000 gives "150,000.00" and 1234.567 gives
        // "1,234.57". The integer part may be empty, so 0.5 gives ".50".
        DecimalFormat decimalFormat = new DecimalFormat("#,###.00");

        String triggerLoan = "";

        loan_title.setText(triggerLoan + sourceParams.get("loan_title"));


        // Same pattern for every row below: a "null" string hides the row, and otherwise the value
        // is parsed and shown after a colon. Money rows get ": KES. " plus the grouped format, so
        // "150000" shows as ": KES. 150,000.00".
        if (sourceParams.get("loan_amount_applied").equals("null")) {
            layout_loan_applied.setVisibility(View.GONE);
        } else {
            layout_loan_applied.setVisibility(View.VISIBLE);
            loan_amount_applied.setText(triggerLoan +
                    ": KES. " + decimalFormat.format(
                    Double.parseDouble(
                            sourceParams.get("loan_amount_applied").toString())));
        }


        if (sourceParams.get("loan_amount_payable").equals("null")) {
            layout_amount_payable.setVisibility(View.GONE);
        } else {
            layout_amount_payable.setVisibility(View.VISIBLE);
            loan_amount_payable.setText(": KES. " + decimalFormat.format(
                            Double.parseDouble(
                                    sourceParams.get("loan_amount_payable").toString())));
        }

        if (sourceParams.get("loan_cost_of_credit").equals("null")) {
            layout_cost_of_credit.setVisibility(View.GONE);
        } else {
            layout_cost_of_credit.setVisibility(View.VISIBLE);
            loan_cost_of_credit.setText(triggerLoan +
                    ": KES. " + decimalFormat.format(
                    Double.parseDouble(
                            sourceParams.get("loan_cost_of_credit").toString())));
        }


        // Duration is shown unparsed, followed by " (months)". A value of 12 shows as ": 12
        // (months)".
        if (sourceParams.get("loan_duration").equals("null")) {
            layout_duration.setVisibility(View.GONE);
        } else {
            layout_duration.setVisibility(View.VISIBLE);
            loan_duration.setText(triggerLoan +
                    ": " + sourceParams.get("loan_duration") + " (months)");
        }


        if (sourceParams.get("loan_ir_type").equals("null")) {
            layout_ir_type.setVisibility(View.GONE);
        } else {
            layout_ir_type.setVisibility(View.VISIBLE);
            loan_ir_type.setText(triggerLoan +
                    ": " + sourceParams.get("loan_ir_type"));
        }

        // The interest rate is parsed and printed with Double's own toString, not the money
        // format. So "12" shows as ": 12.0%" and "12.5" as ": 12.5%". The APR row below works the
        // same way.
        if (sourceParams.get("loan_ir").equals("null")) {
            layout_ir.setVisibility(View.GONE);
        } else {
            layout_ir.setVisibility(View.VISIBLE);
            loan_ir.setText(triggerLoan +
                    ": " + Double.parseDouble(
                    sourceParams.get("loan_ir").toString()) + "%");
        }

        if (sourceParams.get("apr").equals("null")) {
            layout_apr.setVisibility(View.GONE);
        } else {
            layout_apr.setVisibility(View.VISIBLE);
            loan_apr.setText(triggerLoan +
                    ": " + Double.parseDouble(
                    sourceParams.get("apr").toString()) + "%");
        }

        if (sourceParams.get("loan_t_interest").equals("null")) {
            layout_t_interest.setVisibility(View.GONE);
        } else {
            layout_t_interest.setVisibility(View.VISIBLE);
            loan_t_interest.setText(triggerLoan +
                    ": KES. " + decimalFormat.format(
                    Double.parseDouble(
                            sourceParams.get("loan_t_interest").toString())));
        }


        // Cast straight to boolean. When the value is not the string "null" it must be a Boolean;
        // a String such as "true" would throw ClassCastException here.
        if (sourceParams.get("loan_security").equals("null")) {
            layout_security.setVisibility(View.GONE);
        } else {
            layout_security.setVisibility(View.VISIBLE);
            loan_security.setText(triggerLoan + ": " +
                    (((boolean) sourceParams.get("loan_security")) ? "YES" : "NO"));
        }

        // Financing is printed as stored with a "%" suffix and no number parsing.
        if (sourceParams.get("loan_financing").equals("null")) {
            layout_financing.setVisibility(View.GONE);
        } else {
            layout_financing.setVisibility(View.VISIBLE);
            loan_financing.setText(triggerLoan + ": " +
                    sourceParams.get("loan_financing") + "%");
        }


        // From insurance through the two totals, a third case also hides rows whose parsed value
        // is zero or negative. So "0" and "-5" both hide the row, while "0.01" shows ": KES. .01".
        if (sourceParams.get("loan_insurance").equals("null")) {
            layout_insurance.setVisibility(View.GONE);
        } else if ((Double.parseDouble(sourceParams.get("loan_insurance").toString()) <= 0)) {
            layout_insurance.setVisibility(View.GONE);
        } else {
            layout_insurance.setVisibility(View.VISIBLE);
            loan_insurance.setText(triggerLoan +
                    ": KES. " + decimalFormat.format(
                    Double.parseDouble(
                            sourceParams.get("loan_insurance").toString())));
        }


        if (sourceParams.get("loan_negotiation").equals("null")) {
            layout_negotiation.setVisibility(View.GONE);
        } else if ((Double.parseDouble(sourceParams.get("loan_negotiation").toString()) <= 0)) {
            layout_negotiation.setVisibility(View.GONE);
        } else {
            layout_negotiation.setVisibility(View.VISIBLE);
            loan_negotiation.setText(triggerLoan +
                    ": KES. " + decimalFormat.format(
                    Double.parseDouble(
                            sourceParams.get("loan_negotiation").toString())));
        }


        if (sourceParams.get("loan_brokerage").equals("null")) {
            layout_brokerage.setVisibility(View.GONE);
        } else if ((Double.parseDouble(sourceParams.get("loan_brokerage").toString()) <= 0)) {
            layout_brokerage.setVisibility(View.GONE);
        } else {
            layout_brokerage.setVisibility(View.VISIBLE);
            loan_brokerage.setText(triggerLoan +
                    ": KES. " + decimalFormat.format(
                    Double.parseDouble(
                            sourceParams.get("loan_brokerage").toString())));
        }

        if (sourceParams.get("loan_motor").equals("null")) {
            layout_motor.setVisibility(View.GONE);
        } else if (Double.parseDouble(sourceParams.get("loan_motor").toString()) <= 0) {
            layout_motor.setVisibility(View.GONE);
        } else {
            layout_motor.setVisibility(View.VISIBLE);
            loan_motor.setText(triggerLoan +
                    ": KES. " + decimalFormat.format(
                    Double.parseDouble(
                            sourceParams.get("loan_motor").toString())));
        }


        if (sourceParams.get("loan_property").equals("null")) {
            layout_property.setVisibility(View.GONE);
        } else if (Double.parseDouble(sourceParams.get("loan_property").toString()) <= 0) {
            layout_property.setVisibility(View.GONE);
        } else {
            layout_property.setVisibility(View.VISIBLE);
            loan_property.setText(triggerLoan +
                    ": KES. " + decimalFormat.format(
                    Double.parseDouble(
                            sourceParams.get("loan_property").toString())));
        }

        if (sourceParams.get("loan_valuation").equals("null")) {
            layout_valuation.setVisibility(View.GONE);
        } else if (Double.parseDouble(sourceParams.get("loan_valuation").toString()) <= 0) {
            layout_valuation.setVisibility(View.GONE);
        } else {
            layout_valuation.setVisibility(View.VISIBLE);
            loan_valuation.setText(triggerLoan +
                    ": KES. " + decimalFormat.format(
                    Double.parseDouble(
                            sourceParams.get("loan_valuation").toString())));
        }


        if (sourceParams.get("loan_duty").equals("null")) {
            layout_duty.setVisibility(View.GONE);
        } else if (Double.parseDouble(sourceParams.get("loan_duty").toString()) <= 0) {
            layout_duty.setVisibility(View.GONE);
        } else {
            layout_duty.setVisibility(View.VISIBLE);
            loan_duty.setText(triggerLoan +
                    ": KES. " + decimalFormat.format(
                    Double.parseDouble(
                            sourceParams.get("loan_duty").toString())));
        }


        if (sourceParams.get("loan_other_internal").equals("null")) {
            layout_other_internal.setVisibility(View.GONE);
        } else if (Double.parseDouble(sourceParams.get("loan_other_internal").toString()) <= 0) {
            layout_other_internal.setVisibility(View.GONE);
        } else {
            layout_other_internal.setVisibility(View.VISIBLE);
            loan_other_internal.setText(triggerLoan +
                    ": KES. " + decimalFormat.format(
                    Double.parseDouble(
                            sourceParams.get("loan_other_internal").toString())));
        }


        if (sourceParams.get("loan_other_external").equals("null")) {
            layout_other_external.setVisibility(View.GONE);
        } else if (Double.parseDouble(sourceParams.get("loan_other_external").toString()) <= 0) {
            layout_other_external.setVisibility(View.GONE);
        } else {
            layout_other_external.setVisibility(View.VISIBLE);
            loan_other_external.setText(triggerLoan +
                    ": KES. " + decimalFormat.format(
                    Double.parseDouble(
                            sourceParams.get("loan_other_external").toString())));
        }


        // The total internal and total external charges follow the same three-way rule, so a total
        // of zero is hidden like any other fee.
        if (sourceParams.get("loan_total_internal").equals("null")) {
            layout_total_internal.setVisibility(View.GONE);
        } else if (Double.parseDouble(sourceParams.get("loan_total_internal").toString()) <= 0) {
            layout_total_internal.setVisibility(View.GONE);
        } else {
            layout_total_internal.setVisibility(View.VISIBLE);
            loan_total_internal.setText(triggerLoan +
                    ": KES. " + decimalFormat.format(
                    Double.parseDouble(
                            sourceParams.get("loan_total_internal").toString())));
        }

        if (sourceParams.get("loan_total_external").equals("null")) {
            layout_total_external.setVisibility(View.GONE);
        } else if (Double.parseDouble(sourceParams.get("loan_total_external").toString()) <= 0) {
            layout_total_external.setVisibility(View.GONE);
        } else {
            layout_total_external.setVisibility(View.VISIBLE);
            loan_total_external.setText(triggerLoan +
                    ": KES. " + decimalFormat.format(
                    Double.parseDouble(
                            sourceParams.get("loan_total_external").toString())));
        }


        // A "null" value, whose row is hidden above, counts as 0 in the chart.
        Double
                loan_amount_applied_double = sourceParams.get("loan_amount_applied").equals("null") ? 0 : Double.parseDouble(sourceParams.get("loan_amount_applied").toString()),
                loan_t_interest_double = sourceParams.get("loan_t_interest").equals("null") ? 0 : Double.parseDouble(sourceParams.get("loan_t_interest").toString());

        // Math.round rounds half up to a long, which is then cast to int. For example, 12345.5
        // becomes 12346. Amounts beyond the int range wrap around in the cast.
        int principal, totalInterest;
        principal = (int) Math.round(loan_amount_applied_double.doubleValue());
        totalInterest = (int) Math.round(loan_t_interest_double.doubleValue());


        // principal versus total interest
        ArrayList<PieEntry> pieEntries = new ArrayList<>();
        // Two slices, principal first and interest second. Their order is the order of values in
        // the data set that chartColors is applied to.
        pieEntries.add(new PieEntry(principal, "Principal Amount"));
        pieEntries.add(new PieEntry(totalInterest, "Total Interest Paid"));
        PieDataSet pieDataSet = new PieDataSet(pieEntries, "");
        pieChart.setData(new PieData(pieDataSet));
        // Slices show the rounded amounts themselves rather than shares of 100.
        pieChart.setUsePercentValues(false);
        pieDataSet.setColors(BorrowMoneyChartTemp.chartColors);
        pieDataSet.setValueTextColor(Color.BLACK);
        pieDataSet.setValueTextSize(12.0f);
        // An empty description replaces the chart library's default description text.
        Description description = new Description();
        description.setText("");
        pieChart.setDescription(description);
        // A label size of 0 keeps the slice labels from being drawn. The label strings still stay
        // in the entries.
        pieChart.setEntryLabelTextSize(0.0f);
        pieChart.setEntryLabelColor(Color.BLACK);
        // Redraw after all styling, since the colours and text settings were applied after
        // setData.
        pieChart.invalidate();

        // Takes the current Firebase instance token. TextUtils.isEmpty treats both null and "" as
        // empty, and in either case the token stored in the session is used instead.
        String firebase_token = FirebaseInstanceId.getInstance().getToken();
        if (TextUtils.isEmpty(firebase_token)) {
            firebase_token = session.getFirebaseToken();
        }

        // The other two apply buttons call performClick on apply_loan. Because the listener is
        // looked up at click time, all three run the handler set below.
        // A final copy is needed because firebase_token is reassigned above and so cannot be
        // captured by the lambda.
        final String final_firebase_token = firebase_token;

        apply_one.setOnClickListener(view -> {
            apply_loan.performClick();
        });

        apply_two.setOnClickListener(view -> {
            apply_loan.performClick();
        });

        // Values are read from sourceParams and session when the button is clicked, not when the
        // popup opened. A session that changes in between is picked up.
        apply_loan.setOnClickListener(view -> {

            // Sent with a plain "0.00" pattern and no grouping, so 150000 becomes "150000.00",
            // unlike the displayed value. A "null" amount is sent as null.
            loanParams.put("amount", sourceParams.get("loan_amount_applied").equals("null") ? null
                    : (new DecimalFormat("0.00")).format(Double.parseDouble(sourceParams.get("loan_amount_applied").toString())));

            loanParams.put("county_id", session.getCountyId());

            // Duration, loan_center_code and product_code are passed through from sourceParams
            // unchanged, with whatever type the map holds.
            loanParams.put("duration", sourceParams.get("loan_duration"));
            loanParams.put("email_address", session.getEmail());
            loanParams.put("firebase_token", final_firebase_token);
            loanParams.put("identity_number", session.getIdentityNumber());
            loanParams.put("loan_center_code", sourceParams.get("loan_center_code"));
            loanParams.put("location", session.getMyTown());
            loanParams.put("mobile_number", session.getMobileNumber());

            loanParams.put("product_code", sourceParams.get("product_code"));
            // Always the literal string "2".
            loanParams.put("source_id", "2");


            // The dialog cannot be dismissed by back or an outside tap (setCancelable(false)
            // below), so only Continue or Cancel closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

            builder.setMessage("Please confirm to request a loan. ");
            builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.cancel();

                    // A request is sent only while the local session is valid and no password
                    // change is pending. Otherwise ValidationActivity is started with the
                    // borrow-request service id and code. loanParams keeps the values set above,
                    // and submitStoredLoanRequest sends them.
                    if (!session.isLocalSessionExpired() && !session.isPasswordChangeRequired())
                        requestLoan(BorrowMoneyInstitutionsFragment.this, loanParams);
                    else {
                        Intent intent = new Intent(getActivity(), ValidationActivity.class);
                        intent.putExtra("service_id", getString(R.string.service_id_borrow_request));
                        intent.putExtra("service_code", getString(R.string.service_code_borrow_request));
                        getActivity().startActivity(intent);
                    }


                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.setCancelable(false);
            builder.show();

        });


        // Closing only dismisses the popup. loanParams and the field popupWindow keep their
        // values.
        close_button.setOnClickListener(view -> {
            popupWindow.dismiss();
        });


        // Full-screen in both directions, so the popup covers the whole window it is shown in.
        popupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);


        // setElevation exists only from API 21 (LOLLIPOP).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }

        popupWindow.isFocusable();
        // A focusable popup receives key events, so the back key dismisses it. This is set before
        // showAtLocation so it applies to this show.
        popupWindow.setFocusable(true);

        // Taps outside the popup's bounds do not dismiss it; the close button is the way out.
        popupWindow.setOutsideTouchable(false);


        // Centred in the window that holds the anchor. The anchor only supplies that window.
        popupWindow.showAtLocation(institutionHouseAnchor, Gravity.CENTER, 0, 0);

    }

    /**
     * Posts loanParams as JSON with the current session access token as a bearer header. A loader
     * popup stays up until either callback runs. api_code "1010" counts as accepted whether it
     * arrives in a success body or in a 402 or 409 error body. Anything else leads to a toast or
     * LoginVolleyValidation.handleError.
     */
    private void sendLoanRequest(final Map loanParams) {
        HashMap<String, String> requestHeaderMap = new HashMap<>();
        requestHeaderMap.put("Authorization", "Bearer " + session.getAccessToken());
        requestHeaderMap.put("Content-Type", "application/json");

        StringBuilder apiUrlBuilder = new StringBuilder();
        new Special();

        final String url = apiUrlBuilder.append("https://api.service.example:51511/api/v1/")
                .append("loan_center/loan_request").toString();
        VolleyRequest volleyRequest = new VolleyRequest();


        // show the progress loader
        FragmentActivity activity = getActivity();
        // The loader is skipped while the activity is finishing.
        if (!activity.isFinishing()) {
            View loaderView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.layout_progress_popup, null, false);
            // Kept in the static MyLoader.loadingPopup so the Volley callbacks, which run later,
            // can dismiss the same popup.
            MyLoader.loadingPopup = new PopupWindow(loaderView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            // Not focusable, so it does not take key events from the terms popup beneath it, and
            // outside taps do not close it.
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(institutionHouse, Gravity.CENTER, 0, 0);
        }

        // below method is used for
        // getting response from web api.
        volleyRequest.sendPostJsonRequest(getActivity(), loanParams, requestHeaderMap, url,
                new VolleyCallBack() {
                    @Override
                    public void onSuccess(String response) {

                        // this method is called when we get
                        // successful response from Web API.

                        // The loader also closes when the screen was left before the answer came;
                        // a detached fragment has no activity left to show the answer on.
                        if (getActivity() == null || !getActivity().isFinishing())
                            MyLoader.loadingPopup.dismiss();
                        // Once detached, getActivity() is null, and the toasts and dialogs below
                        // need a context, so handling stops after the loader is closed.
                        if (getActivity() == null)
                            return;

                        try {

                            // On Android, getString also turns a numeric api_code into text, so
                            // 1010 and "1010" both match. A body without api_code throws
                            // JSONException, which is only printed, and the user sees nothing
                            // beyond the closed loader.
                            JSONObject jsonObject = new JSONObject(response);
                            final String
                                    STATUS_DESCRIPTION,
                                    STATUS_CODE;
                            STATUS_CODE = jsonObject.getString("api_code");
                            STATUS_DESCRIPTION = "Loan Request received successfully. Please wait for lender to respond.";

                            // "1010" is the only code treated as accepted. The confirmation text
                            // is fixed here rather than taken from the response.
                            switch (STATUS_CODE) {
                                case "1010": {
                                    onRequestReceived(STATUS_DESCRIPTION);
                                    break;
                                }
                                default: {
                                    Toast.makeText(getActivity(), "Error occurred! please try again.", Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                        if (getActivity() == null || !getActivity().isFinishing())
                            MyLoader.loadingPopup.dismiss();
                        if (getActivity() == null)
                            return;

                        // When there is no network response (no connection, a timeout) or no body,
                        // the failure is said.
                        NetworkResponse networkResponse = error.networkResponse;

                        if (networkResponse != null && networkResponse.data != null) {
                            // Decoded with the platform default charset, which is UTF-8 on
                            // Android.
                            String jsonError = new String(networkResponse.data);
                            int STATUS_CODE = networkResponse.statusCode;

                            // A 402 or 409 body is parsed like a success body. If it carries
                            // api_code "1010" the request counts as received; any other code shows
                            // the generic error toast.
                            switch (STATUS_CODE) {
                                case HttpsURLConnection.HTTP_PAYMENT_REQUIRED:
                                case HttpsURLConnection.HTTP_CONFLICT: {
                                    try {
                                        JSONObject jsonObject = new JSONObject(jsonError);
                                        final String API_CODE = jsonObject.getString("api_code");

                                        final String
                                                STATUS_DESCRIPTION = "Loan Request received successfully. Please wait for lender to respond.";

                                        if (API_CODE.equals("1010")) {
                                            onRequestReceived(STATUS_DESCRIPTION);
                                        } else {
                                            Toast.makeText(getActivity(), "Error occurred! please try again.", Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                                // Every other status with a body goes to the shared handler, the
                                // same as a response with no body.
                                default:
                                    LoginVolleyValidation.handleError(getActivity(), error);
                                    break;
                            }
                        } else {
                            LoginVolleyValidation.handleError(getActivity(), error);
                        }

                    }
                });
    }

    /**
     * Shows a dialog that cannot be cancelled. Its OK button closes the terms popup and shows
     * BorrowMoneyActivity's main view. popupWindow must already be set by showLoanTerms, and the
     * host must be the BorrowMoneyActivity returned by getInstance().
     */
    private void onRequestReceived(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setMessage(message);
        builder.setPositiveButton("ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // positive button logic
                        dialog.cancel();
                        popupWindow.dismiss();

                        BorrowMoneyActivity.getInstance().borrowMoneyMainView.setVisibility(View.VISIBLE);
                        // Removes only the first non-null fragment that the activity's fragment
                        // manager lists, then stops at the break. The transaction is committed
                        // asynchronously.
                        for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                            if (fragment != null) {
                                getActivity().getSupportFragmentManager()
                                        .beginTransaction()
                                        .remove(fragment)
                                        .commit();

                                break;
                            }
                        }
                    }
                });

        builder.setCancelable(false);

        builder.show();

    }

    /**
     * Sends loanParams as last filled by the apply button. If the button was never used the map is
     * empty, and an empty JSON body is posted.
     */
    public void submitStoredLoanRequest() {
        sendLoanRequest(loanParams);
    }


    /**
     * Parses each entry of "data" into a Model. Every listed key is required, and cost_of_credit
     * and apr must be numeric. Invalid JSON fails before the list is cleared and keeps the old
     * list. A bad entry fails after clearing, leaving the entries parsed so far, and
     * adapter.notifyDataSetChanged() is not called.
     */
    public void loadInstitutions(final String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            models.clear();

            JSONArray array = jsonObject.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                Model model = new Model();
                JSONObject o = array.getJSONObject(i);

                // Most fields are stored as strings. Android's getString turns numbers into their
                // text, so 1500 becomes "1500", and a JSON null becomes the string "null". A
                // missing key throws and ends the loop.
                model.setProductName(o.getString("product_name"));
                model.setProductCode(o.getString("product_code"));
                model.setCategoryId(o.getString("category_id"));
                model.setSubCategoryId(o.getString("sub_category_id"));
                model.setLoanCenterId(o.getString("loan_center_id"));
                model.setLoanAmount(o.getString("loan_amount"));
                // getBoolean accepts a JSON boolean or the strings "true" and "false" in any case.
                model.setSecured(o.getBoolean("is_secured"));
                model.setFinancing(o.getString("financing"));
                model.setInterestType(o.getString("interest_type"));
                model.setInterestRate(o.getString("interest_rate"));
                model.setNegotiationFee(o.getString("negotiation_fee"));
                model.setMaintenanceFee(o.getString("maintenance_fee"));
                model.setBrokerageFee(o.getString("brokerage_fee"));
                model.setOtherInternalCharge(o.getString("other_internal_charge"));
                model.setInsuranceFee(o.getString("insurance_fee"));
                model.setMotorVehicleInsuranceFee(o.getString("motor_vehicle_insurance_fee"));
                model.setPropertyInsuranceFee(o.getString("property_insurance_fee"));
                model.setValuationFee(o.getString("valuation_fee"));
                model.setStampDuty(o.getString("stamp_duty"));
                model.setOtherExternalCharge(o.getString("other_external_charge"));
                model.setTotalInterest(o.getString("total_interest"));
                model.setTotalExternalCharge(o.getString("total_external_charge"));
                model.setTotalInternalCharge(o.getString("total_internal_charge"));
                // getDouble accepts a JSON number or a numeric string, so "12.5" becomes 12.5. Any
                // other value throws and stops the load at this entry.
                model.setCostOfCredit(o.getDouble("cost_of_credit"));
                model.setLoanCenter(o.getString("loan_center"));
                model.setMcrbCode(o.getString("mcrb_code"));
                model.setLoanDuration(o.getString("loan_duration"));
                model.setTotalAmount(o.getString("total_amount"));
                model.setApr(o.getDouble("apr"));
                model.setIcon(o.getString("icon"));

                models.add(model);
            }

            // An empty "data" array still reaches adapter.notifyDataSetChanged(), after a "No data
            // found!" toast.
            if (models.size() < 1) {
                Toast.makeText(getActivity(), "No data found!", Toast.LENGTH_LONG).show();
            }
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called before onCreateView. It sets mContext, makes this the static instance, and builds the
     * Session that showLoanTerms and sendLoanRequest read.
     */
    @Override
    public void onCreate(Bundle sis) {
        super.onCreate(sis);

        mContext = getActivity();
        instance = this;
        session = new Session(getActivity());
    }

}
