/*
 * Shows service providers as rows with a name and an optional address, and hands the tapped
 * provider to onSelectAction. setServiceProviders only swaps the list, so the view redraws only
 * after notifyDataSetChanged is called.
 */
package com.talrerio.rsvp.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.talrerio.rsvp.R;
import com.talrerio.rsvp.framewrok.models.ServiceProvider;
import com.monkeytechy.framework.interfaces.TAction;

import java.util.List;

public class ServiceProviderAdapter extends BaseAdapter {
    private final Context context;
    private final TAction<ServiceProvider> onSelectAction;
    /**
     * A null list counts as empty in getCount.
     */
    private List<ServiceProvider> serviceProviders;

    public void setServiceProviders(List<ServiceProvider> serviceProviders) {
        this.serviceProviders = serviceProviders;
    }

    public ServiceProviderAdapter(Context context, List<ServiceProvider> items, TAction<ServiceProvider> onSelectAction) {
        this.context = context;
        this.serviceProviders = items;
        this.onSelectAction = onSelectAction;
    }

    @Override
    public int getCount() {
        return serviceProviders != null ? serviceProviders.size() : 0;
    }

    @Override
    public ServiceProvider getItem(int position) {
        return serviceProviders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder = new BaseViewHolder();
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_service_provider, parent, false);
            holder.name = convertView.findViewById(R.id.name);
            holder.address = convertView.findViewById(R.id.address);
            holder.layout = convertView.findViewById(R.id.layout);
            convertView.setTag(holder);
        } else {
            holder = (BaseViewHolder) convertView.getTag();
        }

        final ServiceProvider item = getItem(position);
        holder.name.setText(item.getName());

        if (item.getAddress() != null) {
            // Removes every occurrence of the name followed by a comma from the address. Example:
            // name "Cafe" and address "Cafe, 5 Main St" give " 5 Main St", and the leading space
            // is kept.
            String address = item.getAddress().replace(item.getName() + ",", "");
            holder.address.setText(address);
            holder.address.setVisibility(View.VISIBLE);
        } else {
            // Visibility is set on both branches because a recycled row may still hold the
            // previous item's setting.
            holder.address.setVisibility(View.GONE);
        }

        // The listener sits on the inner layout and is replaced on each bind, so it selects this
        // position's item; a null onSelectAction makes taps do nothing.
        holder.layout.setOnClickListener(clickedView -> {
            if (onSelectAction != null) {
                onSelectAction.execute(item);
            }
        });

        return convertView;
    }

    public static class BaseViewHolder {
        TextView name;
        TextView address;
        ConstraintLayout layout;
    }
}
