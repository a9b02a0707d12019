/*
 * Lazily creates and caches one IAdapter per slot, indexed by the int constants CONNECTION through
 * SWITCH, and passes resume calls to every slot built so far. createAdapter builds an adapter on
 * its first request for an index and returns the cached instance after that. getAdapter only reads
 * the cache.
 */
package com.raltara.ui.view;

import android.content.Context;

import com.raltara.ui.view.connectionview.WifiConnectionAdapter;
import com.raltara.ui.view.hint.WifiBannerAdapter;
import com.raltara.ui.view.hint.WifiNoneAdapter;
import com.raltara.ui.view.hint.WifiSwitchAdapter;
import com.raltara.ui.view.hint.WifiToastAdapter;
import com.raltara.ui.view.hint.WifiWaitingAdapter;
import com.raltara.ui.view.listview.WifiPinnedHeaderAdapter;

public class AdapterFactory {

    public static final int CONNECTION = 0;
    public static final int LIST       = 1;
    public static final int NO_WIFI    = 2;
    public static final int WAITING    = 3;
    public static final int BANNER     = 4;
    public static final int TOAST      = 5;
    public static final int SWITCH     = 6;

    /**
     * Sized SWITCH + 1 so each constant 0..6 owns exactly one slot; a constant added above SWITCH
     * needs this bound and the switch below extended.
     */
    private IAdapter[] adapters = new IAdapter[
            SWITCH + 1];

    public IAdapter createAdapter(Context context, int idx) {
        IAdapter ret = null;

        // Indices outside 0..6, e.g. -1 or 7, return null without touching the array.
        if (idx < CONNECTION || idx >= adapters.length) {
            return ret;
        }
        // The cached instance wins, so a different context passed on a later call is ignored.
        if (adapters[idx] != null) {
            ret = adapters[idx];
        } else {
            switch (idx) {
                case CONNECTION:
                    adapters[idx] = new WifiConnectionAdapter(context);
                    break;
                case LIST:
                    adapters[idx] = new WifiPinnedHeaderAdapter(context);
                    break;
                case NO_WIFI:
                    adapters[idx] = new WifiNoneAdapter(context);
                    break;
                case WAITING:
                    adapters[idx] = new WifiWaitingAdapter(context);
                    break;
                case BANNER:
                    adapters[idx] = new WifiBannerAdapter(context);
                    break;
                case TOAST:
                    adapters[idx] = new WifiToastAdapter(context);
                    break;
                case SWITCH:
                    adapters[idx] = new WifiSwitchAdapter(context);
                    break;
            }
            ret = adapters[idx];
        }
        return ret;
    }

    /**
     * Only adapters already built through createAdapter are resumed; empty slots are skipped.
     */
    public void onResume(Context context) {
        for (IAdapter a : adapters) {
            if (a != null) {
                a.onResume(context);
            }
        }
    }

    /**
     * Never constructs anything, unlike createAdapter: an index whose adapter was never built
     * yields null, just like an out-of-range index.
     */
    public IAdapter getAdapter(int idx) {
        IAdapter ret = null;

        if (idx < CONNECTION || idx >= adapters.length) {
            ret = null;
        } else {
            ret = adapters[idx];
        }
        return ret;
    }
}
