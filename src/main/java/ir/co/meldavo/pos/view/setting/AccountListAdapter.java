/*
 * Shows a list of accounts, each with its name, Sheba and, when present, owner name, and tracks
 * one selected row. A tap on a row first records it as selected and then passes its position to
 * the listener. The adapter keeps the list given to its constructor, so later changes to that list
 * appear once the caller notifies the adapter.
 */
package ir.co.meldavo.pos.view.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;

import ir.co.meldavo.pos.d300.R;
import sheba.Account;

import java.util.List;

public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.AccountViewHolder> {
    private List<Account> accounts;
    /**
     * NO_POSITION means no row is selected, so no item view starts in the selected state.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private OnAccountSelectedListener listener;

    // Callback interface
    public interface OnAccountSelectedListener {
        void onAccountSelected(int position);
    }

    public AccountListAdapter(List<Account> accounts, OnAccountSelectedListener listener) {
        this.accounts = accounts;
        this.listener = listener;
    }

    @NonNull
    @Override
    public AccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_multi_accunt, parent, false);
        return new AccountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountViewHolder holder, int position) {
        holder.accountNameText.setText(accounts.get(position).getTitle());
        holder.shebaText.setText(accounts.get(position).getSheba());
        // Selection is drawn through the item view's selected state, compared against
        // selectedPosition on every bind.
        holder.itemView.setSelected(selectedPosition == position);
        // The owner row is made visible only for a non-null, non-empty owner name.
        if(accounts.get(position).getOwnerName() != null && !accounts.get(position).getOwnerName().isEmpty() ) {
            holder.accountOwnerLayout.setVisibility(View.VISIBLE);
            holder.accountOwnerText.setText(accounts.get(position).getOwnerName());
        } else {
            holder.accountOwnerLayout.setVisibility(View.GONE);
            holder.accountOwnerText.setText("");
        }

    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    public class AccountViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView accountNameText;
        AppCompatTextView shebaText;
        AppCompatTextView accountOwnerText;
        LinearLayoutCompat accountOwnerLayout;

        public AccountViewHolder(@NonNull View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener, taps do nothing at all; the selection is not updated
                    // either.
                    if (listener != null) {
                        int adapterPosition = getAdapterPosition();
                        // A value of NO_POSITION from getAdapterPosition() makes the tap be ignored. Otherwise the
                        // selection is set before the listener is called, so the listener already
                        // sees the new selection.
                        if (adapterPosition != RecyclerView.NO_POSITION) {
                            setSelectedPosition(adapterPosition);
                            listener.onAccountSelected(adapterPosition);
                        }
                    }
                }
            });
            accountNameText = itemView.findViewById(R.id.tvAccountName);
            shebaText = itemView.findViewById(R.id.tvSheba);
            accountOwnerText = itemView.findViewById(R.id.tvAccountOwner);
            accountOwnerLayout = itemView.findViewById(R.id.llAccountOwner);

        }
    }

    public void setSelectedPosition(int position) {
        // notifyItemChanged is called with the old position before it is replaced and again with the new one. The
        // first call gets NO_POSITION when nothing was selected yet.
        notifyItemChanged(selectedPosition);
        selectedPosition = position;
        notifyItemChanged(selectedPosition);
    }
}
