/*
 * One SIM slot's data filled from JSON by field name: slot index, whether it is virtual, inserted
 * or default, and the activated number. The fields keep snake_case names because the reader maps
 * each key to the field of the same name.
 */
package com.norlalin.mimobile.noti.model.entity;

/**
 * One entry of the virtual-SIM provider's sim_info JSON array.
 */
public class MinumberEntity {
    private int sim_index;
    private boolean is_vsim;
    private boolean sim_inserted;
    private boolean is_default_sim;
    private String activate_phone;

    public int getSim_index() {
        return sim_index;
    }

    public boolean is_vsim() {
        return is_vsim;
    }

    public boolean isSim_inserted() {
        return sim_inserted;
    }

    public boolean is_default_sim() {
        return is_default_sim;
    }

    public String getActivate_phone() {
        return activate_phone;
    }
}
