package com.raltara.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.raltara.ui.ResManager;

/**
 * A network's signal icon: the drawable tells the kind (free or other network in the list;
 * connecting, connected or failed in the connection bar), the opacity the level 0..4.
 */
public class TMSDKWifiSignal extends ImageView {
    private int type;
    private int level;
    /**
     * Defaults to 2, the other-network icon, until setSignalType is called.
     */
    private int signalType = 2;

    public TMSDKWifiSignal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** 3 connected, 4 failed, 5 connecting; 0 a list row. */
    public TMSDKWifiSignal setType(int type) {
        this.type = type;
        return this;
    }

    public TMSDKWifiSignal setLevel(int level) {
        // The clamp keeps the alpha in update within 95..255.
        this.level = Math.max(0, Math.min(4, level));
        return this;
    }

    /** 1 a free network, 2 another one. */
    public void setSignalType(int signalType) {
        this.signalType = signalType;
    }

    /**
     * setType, setLevel and setSignalType only store their values, and nothing changes on screen
     * until this runs.
     */
    public void update() {
        String name;
        switch (type) {
            case 3:
                name = "tmsdk_wifi_positive";
                break;
            case 4:
                name = "tmsdk_wifi_fail";
                break;
            case 5:
                name = "tmsdk_wifi_connecting";
                break;
            default:
                // Any type other than 3, 4 or 5 draws a list icon chosen by signalType.
                name = signalType == 1 ? "tmsdk_wifi_wifi_1" : "tmsdk_wifi_wifi_2";
        }
        setImageResource(ResManager.drawable(name));
        // For example, level 0 gives alpha 95, level 2 gives 175 and level 4 gives 255.
        setImageAlpha(95 + 40 * level);
    }
}
