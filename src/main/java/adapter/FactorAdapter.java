/*
 * Shows the invoices of the history screen, one four-line row each: serial number, buyer, total
 * in rials and issue date. Tapping a row opens FactorDetailsActivity with the invoice id, which
 * fetches the invoice from the server.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.view.factor.factor.FactorDetailsActivity;
import ir.co.meldavo.pos.view.factor.factor.model.Factor;

import ui.format.FormatUtils;

/**
 * Each row shows one invoice from the list given at construction, and a tap on a row opens that
 * invoice's details screen.
 */
public class FactorAdapter extends RecyclerView.Adapter<FactorAdapter.FactorViewHolder> {
    /**
     * The adapter keeps the caller's list by reference, and nothing in this adapter changes that
     * list.
     */
    private final ArrayList<Factor> factors;

    public FactorAdapter(ArrayList<Factor> factors) {
        this.factors = factors;
    }

    @NonNull
    @Override
    public FactorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new FactorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_result_item_four, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FactorViewHolder holder, int position) {
        Factor factor = factors.get(position);
        Context context = holder.itemView.getContext();
        // A serial number that is null or empty shows the R.string.unknow text in place of digits.
        holder.serialView.setText(factor.getSerialNumber() != null && !factor.getSerialNumber().isEmpty()
                ? FormatUtils.toPersianDigits(factor.getSerialNumber()) : context.getString(R.string.unknow));
        // With no buyer, the row shows an empty line.
        holder.buyerView.setText(factor.getBuyer() != null ? factor.getBuyer().getName() + " " + factor.getBuyer().getLastName() : "");
        // The concatenation with "" turns the total into digit text for formatAmount, and only the
        // number is converted to Persian digits before the rial label is appended.
        holder.amountView.setText(FormatUtils.toPersianDigits(FormatUtils.formatAmount("" + factor.getTotalPrice())) + " " + context.getString(R.string.rial));
        holder.dateView.setText(factor.getIssueDate() != null ? FormatUtils.toPersianDigits(factor.getIssueDate()) : "");
        // The listener is set again on every bind because holders are recycled, so a tap always
        // carries the id of the invoice bound most recently.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, FactorDetailsActivity.class);
            intent.putExtra("id", factor.getId());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return factors.size();
    }

    static class FactorViewHolder extends RecyclerView.ViewHolder {
        /**
         * Lines one to four of list_result_item_four hold, in that order, the serial number,
         * buyer, amount and date.
         */
        TextView serialView, buyerView, amountView, dateView;

        FactorViewHolder(View v) {
            super(v);
            serialView = v.findViewById(R.id.firstLine);
            buyerView = v.findViewById(R.id.secondLine);
            amountView = v.findViewById(R.id.threeLine);
            dateView = v.findViewById(R.id.fourLine);
        }
    }
}
