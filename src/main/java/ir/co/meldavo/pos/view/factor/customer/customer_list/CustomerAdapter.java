/*
 * Binds Buyer entries to rows of item_contact for the customer list, showing the mobile number,
 * the full name and an optional delete icon. It reads directly from the list it was given, so the
 * owner can change that list in place and call the notify methods, or switch to another list with
 * replaceCustomers. Row and delete taps are forwarded through two listener interfaces, which each
 * row captures when it is bound.
 */
package ir.co.meldavo.pos.view.factor.customer.customer_list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import ir.co.meldavo.pos.controller.restws.model.factor.customer.Buyer;
import ir.co.meldavo.pos.d300.R;

import java.util.List;

import ui.format.FormatUtils;

public class CustomerAdapter extends RecyclerView.Adapter<CustomerAdapter.CustomerViewHolder> {
    private List<Buyer> customers;
    /**
     * Both listeners are static, so setting one on any adapter instance replaces it for every
     * instance and for every view holder bound afterwards.
     */
    private static OnItemClickListener itemClickListener;
    private static OnDeleteClickListener deleteClickListener;
    /**
     * Fixed at construction; when false, every bound row hides its delete icon.
     */
    private boolean showDelete;

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        deleteClickListener = listener;
    }

    public CustomerAdapter(List<Buyer> customers, boolean showDelete) {
        this.customers = customers;
        this.showDelete = showDelete;
    }

    /**
     * Swaps the reference rather than copying the contents, then refreshes all rows; later changes
     * to the passed list appear only after a notify call.
     */
    public void replaceCustomers(List<Buyer> customers) {
        this.customers = customers;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.customers.size();
    }

    @Override
    public void onBindViewHolder(CustomerViewHolder holder, int position) {
        Buyer customer = (Buyer) this.customers.get(position);
        // A mobile number that is empty after trimming shows "-"; otherwise the trimmed number is
        // shown through FormatUtils.toPersianDigits.
        if (!customer.getMobile().trim().isEmpty()) {
            TextView mobileText = holder.mobileText;
            CharSequence mobile = customer.getMobile().trim();
            mobileText.setText(FormatUtils.toPersianDigits(mobile.toString()));
        } else {
            holder.mobileText.setText("-");
        }

        if (!this.showDelete) {
            holder.deleteButton.setVisibility(View.GONE);
        }

        // The title shows first and last name joined by one space only when both are present;
        // otherwise it is cleared.
        if (customer.getName() != null && customer.getLastName() != null) {
            holder.titleText.setText(FormatUtils.toPersianDigits(customer.getName() + " " + customer.getLastName()));
        } else {
            holder.titleText.setText("");
        }

        // Binding again on every reuse replaces the previous click handlers, so a tap always
        // reports the Buyer currently at this position.
        holder.bind(customer, itemClickListener, deleteClickListener);
    }

    @Override
    public CustomerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact, parent, false);
        return new CustomerViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(Buyer customer);
    }

    public interface OnDeleteClickListener {
        void onDelete(Buyer customer);
    }

    public static class CustomerViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView mobileText;
        AppCompatTextView titleText;
        AppCompatImageView deleteButton;

        public CustomerViewHolder(View itemView) {
            super(itemView);
            this.mobileText = (AppCompatTextView)itemView.findViewById(R.id.tvMobile);
            this.titleText = (AppCompatTextView)itemView.findViewById(R.id.tvTitle);
            this.deleteButton = (AppCompatImageView)itemView.findViewById(R.id.ivDelete);
        }

        /**
         * Null listeners are ignored, so taps before a listener is set do nothing.
         */
        private static void onItemClicked(CustomerAdapter.OnItemClickListener listener, Buyer customer, View v) {
            if (listener != null) {
                listener.onItemClick(customer);
            }

        }

        private static void onDeleteClicked(CustomerAdapter.OnDeleteClickListener listener, Buyer customer, View v) {
            if (listener != null) {
                listener.onDelete(customer);
            }

        }

        /**
         * The Buyer and listeners are captured in the lambdas at bind time, so replacing the
         * static listeners later affects only rows bound after the change.
         */
        public void bind(Buyer customer, CustomerAdapter.OnItemClickListener itemListener, CustomerAdapter.OnDeleteClickListener deleteListener) {
            this.itemView.setOnClickListener((v) -> {
                onItemClicked(itemListener, customer, v);
            });
            this.deleteButton.setOnClickListener((v) -> {
                onDeleteClicked(deleteListener, customer, v);
            });
        }
    }
}
