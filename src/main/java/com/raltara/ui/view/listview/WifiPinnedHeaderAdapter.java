/*
 * Backs a pinned-header Wi-Fi list with a flat list of models: each WifiItemModel becomes a
 * network row or a banner row, and any other model becomes a group header. Data comes in either by
 * copying from a WifiListPresenter in registerPresenter or through updateData, which swaps
 * dataList and separatorSet on the UI thread while holding both locks, the same locks getView
 * takes to read a row. getView inflates or reuses a row view and tags it with a holder whose
 * viewType (1 for item, 2 for header) lets later calls and the click listener tell recycled views
 * apart. The context must be an Activity, since init and the posting methods cast it, and
 * registerPresenter must run before any row is clicked.
 */
package com.raltara.ui.view.listview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltara.ui.ResManager;
import com.raltara.ui.components.TMSDKWifiSignal;
import com.raltara.ui.components.WifiLatencyView;
import com.raltara.ui.components.WifiScoreView;
import com.raltara.ui.view.AdapterFactory;
import com.raltara.ui.view.IAdapter;
import com.raltara.ui.view.hint.WifiBannerAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import calvilia.WifiListConstants;
import calvilia.WifiBaseModel;
import calvilia.WifiHeaderModel;
import calvilia.WifiItemModel;
import calvilia.Presenter;
import calvilia.WifiListPresenter;
import calvilia.WifiLog;

public class WifiPinnedHeaderAdapter extends BaseAdapter
        implements IAdapter, PinnedHeaderListView.PinnedHeaderAdapter {

    private Context mContext;
    private Configuration configuration;
    private WifiListPresenter presenter;

    /**
     * Rows in display order; getView, getItem, configurePinnedHeader and the click listener all
     * index into it by list position.
     */
    private List<WifiBaseModel> dataList = new ArrayList<>();
    /**
     * Positions in dataList that hold headers; only getItemViewType reads it, while getView
     * decides the row kind from the model's class instead.
     */
    private Set<Integer> separatorSet = new HashSet<>();
    private View headerView;
    /**
     * Supplies the banner adapter whenever a banner row is built, so it must be set before any
     * banner item reaches getView.
     */
    private AdapterFactory adapterFactory;

    public WifiPinnedHeaderAdapter(Context context) {
        init(context);
    }

    public void setAdapterFactory(AdapterFactory factory) {
        adapterFactory = factory;
    }

    @Override
    public void registerPresenter(Presenter presenter) {

        // The cast means any other Presenter type fails here; the lists are then refilled as
        // copies, so later changes to the presenter's own lists do not show until the next
        // registerPresenter or updateData.
        this.presenter = (WifiListPresenter) presenter;

        dataList.clear();
        separatorSet.clear();

        dataList.addAll(this.presenter.getDataList());
        separatorSet.addAll(this.presenter.getSeparators());

    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // For example, with separators {0, 5}, position 0 gives 1 and position 3 gives 0.
        if (separatorSet.contains(position)) {
            return 1;
        }
        return 0;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        WifiLog.i("TMS_ANR", "【函数】" + "WifiPinnedHeaderAdapter getView" + "【线程】" + "主线程" + "【开始】");
        int viewType;
        WifiBaseModel baseModel;

        // Both locks are taken in the same order as in updateData, so reading the model cannot
        // interleave with a swap of the lists.
        synchronized (dataList) {
            synchronized (separatorSet) {
                baseModel = dataList.get(position);
                if (baseModel instanceof WifiItemModel) {
                    viewType = 0;
                } else {
                    viewType = 1;
                }
            }
        }

        WifiLog.debug("current baseModel " + baseModel.group + " " + baseModel.label);

        /*
            如果ConvertView为空，就构建holder，
            如果isBanner为真，就使用横幅视图并做个标记
         */
        ViewHolder holder = null;
        // A new view is built to match the model: a banner view, a network item view, or a header
        // view with or without padding.
        if (convertView == null) {

            switch (viewType) {
                case 0:
                    WifiItemModel wItem = (WifiItemModel) baseModel;
                    if (wItem.isBanner) {
                        convertView = ((WifiBannerAdapter) adapterFactory.getAdapter(AdapterFactory.BANNER)).initStandaloneView(mContext);
                        holder = createBannerHolder(convertView);
                    } else {

                        convertView = LayoutInflater.from(mContext).inflate(ResManager.layout("wifi_sdk_list_view_item"), null);
                        holder = initItemHolder(convertView);
                    }
                    break;
                case 1:
                    WifiHeaderModel header = (WifiHeaderModel) baseModel;

                    if (header.withPadding) {
                        convertView = LayoutInflater.from(mContext).inflate(ResManager.layout("wifi_sdk_list_view_header_padding"), null);
                    } else {
                        convertView = LayoutInflater.from(mContext).inflate(ResManager.layout("wifi_sdk_list_view_header"), null);
                    }

                    holder = createHeaderHolder(convertView);
                    break;
            }
            if (holder == null) {
                WifiLog.debug("set holder null");
            }
        } else {

            // The list may hand back a view built for another row kind, so the checks below
            // compare the stored holder with the current model and rebuild when they differ.
            holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                WifiLog.debug("holder is null, position is:" + position);
            }
        }

        switch (viewType) {
            case 0:

                // 如果不一致，重新生成一个Holder

                if (holder.viewType == 2) {
                    convertView = LayoutInflater.from(mContext).inflate(ResManager.layout("wifi_sdk_list_view_item"), null);
                    holder = initItemHolder(convertView);
                }

                WifiItemModel wifiItem = (WifiItemModel) baseModel;

                if (!wifiItem.isBanner) {

                    // A recycled banner view has none of the item's child views, so an item view
                    // is inflated in its place before binding.
                    if (((ItemHolder) holder).isBanner) {
                        convertView = LayoutInflater.from(mContext).inflate(ResManager.layout("wifi_sdk_list_view_item"), null);
                        holder = initItemHolder(convertView);
                    }

                    if (((ItemHolder) holder).titleText != null) {
                        ((ItemHolder) holder).titleText.setText(wifiItem.SSID);
                    }

                    bindItem((ItemHolder) holder, wifiItem);

                    // The minimum height is read from the configuration captured in init, so an
                    // orientation change is only seen after onResume calls init again.
                    if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        convertView.setMinimumHeight((int) mContext.getResources().getDimension(ResManager.dimen("tmsdk_wifi_item_height")));
                    } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        convertView.setMinimumHeight((int) mContext.getResources().getDimension(ResManager.dimen("tmsdk_wifi_item_height_landscape")));
                    }

                } else {

                    // A plain item view cannot show a banner, so the banner adapter builds a
                    // standalone view; banner holders carry no child views and nothing is bound to
                    // them.
                    if (!((ItemHolder) holder).isBanner) {
                        convertView = ((WifiBannerAdapter) adapterFactory.getAdapter(AdapterFactory.BANNER)).initStandaloneView(mContext);
                        holder = createBannerHolder(convertView);
                    }
                }
                break;
            case 1:
                // A holder viewType of 1 marks an item view, so a header view is built in its
                // place.
                if (holder.viewType == 1) {
                    WifiHeaderModel header = (WifiHeaderModel) baseModel;
                    if (header.withPadding) {
                        convertView = LayoutInflater.from(mContext).inflate(ResManager.layout("wifi_sdk_list_view_header_padding"), null);
                    } else {
                        convertView = LayoutInflater.from(mContext).inflate(ResManager.layout("wifi_sdk_list_view_header"), null);
                    }
                    holder = createHeaderHolder(convertView);
                }

                // The header view is inflated again here whatever was recycled above, so each
                // header row gets a fresh view on every call.
                WifiHeaderModel header = (WifiHeaderModel) baseModel;
                if (header.withPadding) {
                    convertView = LayoutInflater.from(mContext).inflate(ResManager.layout("wifi_sdk_list_view_header_padding"), null);
                } else {
                    convertView = LayoutInflater.from(mContext).inflate(ResManager.layout("wifi_sdk_list_view_header"), null);
                }

                HeaderHolder headerHolder = createHeaderHolder(convertView);
                // Only the first two entries of GROUPS get a localized title; a header of any
                // other group keeps the layout's default text.
                if (header.headerGroup.equals(WifiListConstants.GROUPS[0])) {
                    headerHolder.headerText.setText(mContext.getString(ResManager.string("tmsdk_wifi_list_header1")));
                } else if (header.headerGroup.equals(WifiListConstants.GROUPS[1])) {
                    headerHolder.headerText.setText(mContext.getString(ResManager.string("tmsdk_wifi_list_header2")));
                }
                break;
        }

        WifiLog.i("TMS_ANR", "【函数】" + "WifiPinnedHeaderAdapter getView" + "【线程】" + "主线程" + "【结束】");
        return convertView;
    }

    /**
     * Locking on the model keeps its fields from being read while other code holding the same lock
     * changes them; holder fields may be null when the layout lacks that view, so each one is
     * checked first.
     */
    private void bindItem(ItemHolder holder, WifiItemModel model) {
        synchronized (model) {

            holder.isBanner = model.isBanner;
            if (!model.isBanner) {

                if (holder.qualityText != null) {
                    // Only a quality of exactly 1 shows the quality label; any other value hides
                    // it.
                    if (model.quality == 1) {
                        holder.qualityText.setVisibility(View.VISIBLE);
                    } else {
                        holder.qualityText.setVisibility(View.GONE);
                    }
                }

                if (holder.descriptionText != null) {
                    // An empty description hides the text view rather than showing a blank line.
                    if (!model.description.equals("")) {
                        holder.descriptionText.setText(model.description);
                        holder.descriptionText.setVisibility(View.VISIBLE);
                    } else {
                        holder.descriptionText.setVisibility(View.GONE);
                    }
                }

                if (holder.signalIcon != null) {

                    TMSDKWifiSignal wifiSignal = (TMSDKWifiSignal) holder.signalIcon;
                    wifiSignal.setLevel(model.level);

                    // Networks in the first group get signal type 1 and all others type 2;
                    // update() is called after level and type are set.
                    if (model.group.equals(WifiListConstants.GROUPS[0])) {
                        wifiSignal.setSignalType(1);
                    } else {
                        wifiSignal.setSignalType(2);

                    }
                    wifiSignal.update();

                }
                if (holder.scoreView != null) {
                    WifiScoreView wifiScoreView = (WifiScoreView) holder.scoreView;
                    wifiScoreView.setScore(model.score);
                }
                if (holder.latencyView != null) {
                    WifiLatencyView latencyView = (WifiLatencyView) holder.latencyView;
                    latencyView.setLatency(model.latency);
                }
            }
        }
    }

    private ItemHolder initItemHolder(View convertView) {
        ItemHolder holder = new ItemHolder();

        // ResManager.id returning a value above zero is taken to mean the id exists, so a missing
        // id leaves that holder field null instead of searching for it.
        if (ResManager.id("tmsdk_wifi_tv") > 0) {
            holder.titleText = (TextView) convertView.findViewById(ResManager.id("tmsdk_wifi_tv"));
        }

        if (ResManager.id("tmsdk_wifi_wifi_icon") > 0) {
            holder.signalIcon = (ImageView) convertView.findViewById(ResManager.id("tmsdk_wifi_wifi_icon"));
        }

        if (ResManager.id("tmsdk_wifi_quality") > 0) {
            holder.qualityText = (TextView) convertView.findViewById(ResManager.id("tmsdk_wifi_quality"));
        }

        if (ResManager.id("tmsdk_wifi_description") > 0) {
            holder.descriptionText = (TextView) convertView.findViewById(ResManager.id("tmsdk_wifi_description"));

        }
        if (ResManager.id("tmsdk_wifi_score") > 0) {
            holder.scoreView = convertView.findViewById(ResManager.id("tmsdk_wifi_score"));
        }

        if (ResManager.id("tmsdk_wifi_latency_layout") > 0) {
            holder.latencyView = convertView.findViewById(ResManager.id("tmsdk_wifi_latency_layout"));
        }
        if (ResManager.id("tmsdk_wifi_connect") > 0) {
            holder.connectText = (TextView) convertView.findViewById(ResManager.id("tmsdk_wifi_connect"));
        }

        // The holder is tagged on the view, so getView and the click listener can later tell this
        // row is a normal network item.
        holder.isBanner = false;

        convertView.setTag(holder);
        return holder;
    }

    /**
     * Banner holders keep no view references; isBanner is the only thing getView and the click
     * listener check on them.
     */
    private ItemHolder createBannerHolder(View convertView) {
        ItemHolder holder = new ItemHolder();
        holder.isBanner = true;
        convertView.setTag(holder);
        return holder;
    }

    /**
     * Header layouts reuse the same text id as item titles, so one lookup finds the header title.
     */
    private HeaderHolder createHeaderHolder(View convertView) {
        HeaderHolder holder = new HeaderHolder();
        holder.headerText = (TextView) convertView.findViewById(ResManager.id("tmsdk_wifi_tv"));
        convertView.setTag(holder);
        return holder;
    }

    @Override
    public int getPinnedHeaderState(int position) {
        // Always reports state 0 for every position.
        return 0;
    }

    @Override
    public void configurePinnedHeader(View v, int position, int alpha) {
        // The header view is tagged lazily the first time it is configured; its text is the raw
        // group of the model at that position, not the localized title used in getView.
        HeaderHolder holder = (HeaderHolder) v.getTag();
        if (holder == null) {
            holder = new HeaderHolder();
            holder.headerText = (TextView) v.findViewById(ResManager.id("tmsdk_wifi_tv"));
            v.setTag(holder);
        }

        holder.headerText.setText(dataList.get(position).group);
    }

    public void updateOnUiThread() {
        // Only posts a refresh; the lists are left as they are, so callers changing them through
        // the getDataRef references should change them before this runs.
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * newData and newSeparators are read later, on the UI thread. The caller must not change them
     * until the posted task has run. Nothing happens when mContext is null.
     */
    public void updateData(final List<WifiBaseModel> newData, final Set<Integer> newSeparators) {
        // 在主线程中加锁替换数据，然后刷新列表
        WifiLog.i("TMS_ANR", "【函数】" + "update data" + "【线程】" + Thread.currentThread().getName() + "【开始】");
        // With no context nothing is posted and the closing log line is not written either.
        if (mContext != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Clearing and refilling happen under both locks and notifyDataSetChanged
                    // follows in the same task, so the list never sees a half-replaced dataset.
                    synchronized (dataList) {
                        synchronized (separatorSet) {

                            WifiLog.i("TMS_ANR", "【函数】" + "update data notifyDataSetChanged" + "【线程】" + "主线程" + "【开始】");
                            dataList.clear();
                            dataList.addAll(newData);

                            separatorSet.clear();
                            separatorSet.addAll(newSeparators);

                            notifyDataSetChanged();
                            WifiLog.i("TMS_ANR", "【函数】" + "update data notifyDataSetChanged" + "【线程】" + "主线程" + "【结束】");
                        }
                    }
                }
            });
            WifiLog.i("TMS_ANR", "【函数】" + "update data" + "【线程】" + Thread.currentThread().getName() + "【结束】");
        }
    }

    /**
     * Returns the live list, not a copy; changes through it reach the adapter directly, so they
     * are only seen by the list after a later refresh.
     */
    public List<WifiBaseModel> getDataRef() {
        return dataList;
    }

    /**
     * Returns the live separator set, with the same sharing as getDataRef.
     */
    public Set<Integer> getSeparatorsSetRef() {
        return separatorSet;
    }

    /**
     * Posts the change to the UI thread; headerView comes from init, so this relies on init having
     * found the list view in the current Activity.
     */
    public void showView() {

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                headerView.setVisibility(View.VISIBLE);
            }
        });

    }

    public void hideView() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                headerView.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onResume(Context context) {
        init(context);
    }

    /**
     * Called from the constructor and from onResume, so the context, configuration and header view
     * always come from the latest Activity passed in.
     */
    private void init(Context context) {
        mContext = context;

        configuration = mContext.getResources().getConfiguration();

        // Looks up the list by id in the Activity's content, so the layout must already be set
        // when init runs.
        headerView = ((Activity) mContext).findViewById(ResManager.id("tmsdk_wifi_mylistview"));
    }

    /**
     * viewType records which layout a recycled view holds: each subclass sets it in its
     * constructor.
     */
    private abstract class ViewHolder {
        public int viewType;

    }

    private class ItemHolder extends ViewHolder {

        TextView titleText;
        ImageView signalIcon;
        TextView qualityText;
        TextView descriptionText;
        View scoreView;
        View latencyView;
        TextView connectText;

        boolean isBanner;

        public ItemHolder() {
            // Value 1 marks item and banner holders; it differs from the local viewType in
            // getView, where 0 means item.
            viewType = 1;
        }

    }

    private class HeaderHolder extends ViewHolder {
        TextView headerText;

        public HeaderHolder() {
            // Value 2 marks header holders.
            viewType = 2;
        }

    }

    /**
     * Public so the list view can use this one shared listener; clicks go to the presenter
     * registered at the time of the click.
     */
    public PinnedItemClickListener wifiPinnedOnItemClickListener = new PinnedItemClickListener();

    public class PinnedItemClickListener implements AdapterView.OnItemClickListener {

        private PinnedItemClickListener() {

        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Item holders that are banners are ignored; normal items and headers alike are passed
            // to the presenter with the model at that position.
            if (((ViewHolder) view.getTag()).viewType == 1) {
                if (!((ItemHolder) view.getTag()).isBanner)
                    presenter.onItemClick(dataList.get(position));
            } else
                presenter.onItemClick(dataList.get(position));
        }
    }


}
