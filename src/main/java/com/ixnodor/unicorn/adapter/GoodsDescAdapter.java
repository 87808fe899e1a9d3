/*
 * Shows a goods description as a list of PageImage entries, each shown either as HTML text or as
 * an image. onCreateViewHolder and onBindViewHolder delegate to createHolder and bindHolder. The
 * holder's bind method then decides, for each entry, which of its two views to show.
 */
package com.ixnodor.unicorn.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnodor.unicorn.R;
import com.ixnodor.unicorn.bean.PageImage;
import com.ixnodor.unicorn.global.GlideWith;

import java.util.List;

public class GoodsDescAdapter extends RecyclerView.Adapter {
    private List<PageImage> items;
    private Context context;

    public GoodsDescAdapter(Context context, List<PageImage> items) {
        this.items = items;
        this.context = context;
    }

    public GoodsDescHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goodsdesc, parent, false);
        return new GoodsDescHolder(view);
    }

    public void bindHolder(GoodsDescHolder holder, int position) {
        PageImage pageImage = items.get(position);
        Log.d("GoodsDescAdapter", "onBindViewHolder: " + pageImage.getPageUrl() + pageImage.getImageUrl() + "size= " + items.size());
        holder.bind(pageImage);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class GoodsDescHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView imageView;

        private GoodsDescHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_goodsDesc_txt);
            imageView = itemView.findViewById(R.id.tv_goodsDesc_img);
        }

        public void bind(PageImage pageImage) {
            // An empty or null page URL marks an image entry. A non-empty one is parsed as HTML
            // markup and shown as text; it is not loaded as a page.
            if (TextUtils.isEmpty(pageImage.getPageUrl())) {
                textView.setVisibility(View.GONE);
                // Both visibilities are set on every bind, so a recycled holder never keeps
                // showing the view its previous entry used.
                imageView.setVisibility(View.VISIBLE);
                GlideWith.with(context).load(pageImage.getImageUrl()).into(imageView);
            } else {
                textView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                // From API 24 the Html.fromHtml form that takes flags is used, and compact mode
                // separates block elements with single line breaks. Older versions only have the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    textView.setText(Html.fromHtml(pageImage.getPageUrl(), Html.FROM_HTML_MODE_COMPACT));
                } else {
                    textView.setText(Html.fromHtml(pageImage.getPageUrl()));
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createHolder only returns GoodsDescHolder.
        bindHolder((GoodsDescHolder) holder, position);
    }

}
