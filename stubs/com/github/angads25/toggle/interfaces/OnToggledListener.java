/*
 * Stand-in for com.github.angads25:toggle's OnToggledListener (not served by any registry here):
 * told when a LabeledSwitch changes state.
 */
package com.github.angads25.toggle.interfaces;

import com.github.angads25.toggle.LabeledSwitch;

public interface OnToggledListener {
    void onSwitched(LabeledSwitch labeledSwitch, boolean isOn);
}
