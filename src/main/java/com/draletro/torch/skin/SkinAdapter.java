/*
 * Binds a list of boxed drawable ids to image rows inflated from item_skin_layout. The adapter
 * keeps the list it was given and reads it on every bind and count. Each bind replaces the image's
 * click listener, so a recycled row reports the id of the skin it shows now, not the one it first
 * showed.
 */
package com.draletro.torch.skin;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draletro.torch.bean.IntBox;
import com.superbright.flashlight.tool.torch.R;

import java.util.List;

/**
 * Shows each skin; tapping one reports its drawable id.
 */
public class SkinAdapter extends RecyclerView.Adapter<SkinAdapter.SkinHolder> {
    private final OnSkinSelectListener listener;
    private final List<IntBox> skins;

    public SkinAdapter(OnSkinSelectListener listener, List<IntBox> skins) {
        this.listener = listener;
        this.skins = skins;
    }

    @Override
    public SkinHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SkinHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_skin_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(SkinHolder holder, int position) {
        // Final so the anonymous click listener can capture it; the captured id, not the position,
        // is what the listener receives.
        final int skinResId = skins.get(position).getValue();
        holder.skinView.setImageResource(skinResId);
        holder.skinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSkinSelected(skinResId);
            }
        });
    }

    @Override
    public int getItemCount() {
        return skins.size();
    }

    /**
     * Looks up the image view once per inflated row, so binds don't search the view tree again.
     */
    static class SkinHolder extends RecyclerView.ViewHolder {
        final ImageView skinView;

        SkinHolder(View itemView) {
            super(itemView);
            skinView = itemView.findViewById(R.id.skin_iv);
        }
    }

    public interface OnSkinSelectListener {
        void onSkinSelected(int skinResId);
    }
}
