/*
 * Runs the picker for custom backgrounds. Position 0 is an add tile that posts ShareEvent(0), and
 * position p ≥ 1 shows backgrounds.get(p - 1). Each entry is a [thumbnail uri, full uri] pair;
 * four built-in drawable pairs are loaded first, and a saved custombg.jpg file, when present, is
 * put in front of them. selectedIndex is an adapter position, -1 for none, found by comparing full
 * uris with the saved SP_CUSTOM_BG_URI. Choosing a tile passes the full uri to
 * BgManager.applyBackground.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.ShareEvent;
import com.lormevio.accounting.jz.BgManager;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AnalyticsUtils;
import com.lormevio.accounting.util.MoneyUtils;
import com.lormevio.accounting.util.PicassoTransforms;
import com.lormevio.accounting.util.SpUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;
import com.squareup.picasso.MemoryPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CustomBgAdapter extends RecyclerView.Adapter<CustomBgAdapter.BgViewHolder> {

    public static final String TAG = "CustomBgAdapter";

    private Context context;
    private BgManager callback;
    private List<String[]> backgrounds;
    /**
     * Set after one bind of the custom file with memory caching off; loadCustomBackground clears
     * it so the next bind reloads the image from disk.
     */
    private boolean tagApplied = false;
    /**
     * Adapter position of the chosen tile, i.e. list index + 1; -1 means none.
     */
    private int selectedIndex = -1;
    private List<Transformation> transformations = new ArrayList<>(2);

    public CustomBgAdapter(Context context, BgManager callback) {
        this.context = context;
        this.callback = callback;
        backgrounds = new LinkedList<>();
        int resSmall[] = new int[]{
                R.drawable.custombg_morensmall_one,
                R.drawable.custombg_morensmall_two,
                R.drawable.custombg_morensmall_three,
                R.drawable.custombg_morensmall_four
        };
        int resLarge[] = new int[]{
                R.drawable.custombg_morenbig_one,
                R.drawable.custombg_morenbig_two,
                R.drawable.custombg_morenbig_three,
                R.drawable.custombg_morenbig_four
        };
        String savedBg = SpUtils.getString(context, "SP_CUSTOM_BG_URI");
        for(int i = 0; i < resSmall.length; i++){
            Uri uriStart = BgManager.getDrawableUri(this.context, resSmall[i]);
            Uri uriEnd = BgManager.getDrawableUri(this.context, resLarge[i]);
            // i + 1 converts a list index into an adapter position, because the add tile takes
            // position 0.
            if(uriEnd.toString().equals(savedBg)){
                selectedIndex = i + 1;
            }
            backgrounds.add(new String[]{uriStart.toString(), uriEnd.toString()});
        }
        int radius = MoneyUtils.dip2px(this.context, 13f);
        transformations.add(new PicassoTransforms.CircleTransform());
        transformations.add(new PicassoTransforms.RoundedTransform(radius));

        // Reapplies the saved built-in background as soon as the picker is built.
        if(selectedIndex > 0) {
            callback.applyBackground(Uri.parse(backgrounds.get(selectedIndex - 1)[1]), -1);
        }
        // 如果已自定义了背景，加载背景，否则使用默认的背景
        loadCustomBackground();
    }

    public void loadCustomBackground(){
        File file = new File(context.getFilesDir(), "custombg.jpg");
        // 先查找已存在的自定义背景图
        if (file.exists() && file.isFile()) {
            // A file-scheme first entry means the custom image is already in the list, so it is
            // not added twice.
            if (backgrounds.size() > 0 && "file".equals(Uri.parse(backgrounds.get(0)[0]).getScheme())) {
                selectedIndex = findSavedIndex(context);

            } else {
                Uri uriFile = Uri.fromFile(file);
                // The custom file is used for both the thumbnail and the full image, and inserting
                // it at the front shifts every built-in by one. Example: a saved second built-in
                // moves from selectedIndex 2 to 3.
                backgrounds.add(0, new String[]{uriFile.toString(), uriFile.toString()});
                selectedIndex = findSavedIndex(context);
            }
            tagApplied = false;
            notifyDataSetChanged();
        }
    }

    /**
     * 遍历所有的背景图，找到用户之前选中的背景图，返回其索引位置。
     *
     * @param context 用于获取保存到SP中的背景图
     * @return 用户之前选中的背景图索引，-1为未找到
     */
    public int findSavedIndex(Context context) {
        int index = -1;
        String savedBg = SpUtils.getString(context, "SP_CUSTOM_BG_URI");
        if (backgrounds.size() > 0) {
            for (int i = 0; i < backgrounds.size(); i++) {
                if (backgrounds.get(i)[1].equals(savedBg)) {
                    index = i + 1;
                    break;
                }
            }
        }
        return index;
    }

    @Override
    public BgViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item = LayoutInflater.from(context).inflate(R.layout.view_skin_bg_selector_item, parent, false);

        final BgViewHolder holder = new BgViewHolder(item);
        return holder;
    }

    @Override
    public void onBindViewHolder(final BgViewHolder holder, final int position) {
        if (position == 0) {
            holder.addView.setVisibility(View.VISIBLE);
            holder.selectView.setVisibility(View.GONE);
            holder.iconView.setImageResource(R.drawable.bg_add_customskin_item);
        } else {
            holder.addView.setVisibility(View.GONE);
            holder.selectView.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            // Adapter position p maps to list entry p - 1, and the thumbnail uri is used here.
            Uri uri = Uri.parse(backgrounds.get(position - 1)[0]);
            // 如果 path 不为有效的 file scheme，则从 drawable 文件夹下取图片
            if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                RequestCreator creator = Picasso.with(context).load(file)
                        .transform(transformations)
                        .tag(CustomBgAdapter.TAG)
                        .fit();
                // 自定义上传的图片需要指定图片更新时间戳，避免每次加载都用了缓存上次加载到的图
                if (!tagApplied) {
                    creator.memoryPolicy(MemoryPolicy.NO_CACHE);
                    holder.iconView.setTag(file.lastModified());
                    tagApplied = true;
                }
                creator.into(holder.iconView);
            } else {
                // Built-in uris are resolved back to a resource id by looking up their last path
                // segment as a drawable name.
                String resName = uri.getLastPathSegment();
                int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
                Picasso.with(context).load(resId)
                        .transform(transformations)
                        .tag(CustomBgAdapter.TAG)
                        .fit()
                        .into(holder.iconView);
            }
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so tiles that shifted after an insert act on
                // their current index.
                if (holder.getAdapterPosition() == 0) {
                    JZApp.getEBus().post(new ShareEvent(0));
                    AnalyticsUtils.logEvent(JZApp.getAppContext(), "more_define_bg_upload_image", "更多-自定义背景添加图片");
                } else {
                    setSelectedIndex(holder.getAdapterPosition());
                    AnalyticsUtils.logEvent(JZApp.getAppContext(), "nore_define_bg_sel_default_pic", "更多-自定义默认图片选择");
                }

            }
        });
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {

        // Positions 0 and -1 only change the highlight; any position ≥ 1 applies the full image of
        // entry selectedIndex - 1.
        if (selectedIndex > 0) {
            Uri uriEnd = Uri.parse(backgrounds.get(selectedIndex - 1)[1]);
            callback.applyBackground(uriEnd, -1);
        }
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    /**
     * 选择指定的uri进行加载
     */
    public void selectUri(Uri uri) {
        if (backgrounds.size() > 0) {
            for (int i = 0; i < backgrounds.size(); i++) {
                if (backgrounds.get(i)[1].equals(uri.toString())) {
                    selectedIndex = i + 1;
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the add tile at position 0.
        return backgrounds.size() + 1;
    }

    static class BgViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        ImageView addView;
        ImageView selectView;

        public BgViewHolder(View itemView) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.image);
            this.addView = (ImageView)itemView.findViewById(R.id.image_add);
            this.selectView = (ImageView)itemView.findViewById(R.id.image_sel);
        }
    }

}
