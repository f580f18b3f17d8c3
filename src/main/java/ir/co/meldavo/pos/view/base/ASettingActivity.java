/*
 * Base of the settings screens: the idle timer is on, so a settings screen left untouched
 * returns to the home screen.
 */
package ir.co.meldavo.pos.view.base;

public class ASettingActivity extends TypeFaceActivity {
    {
        timeoutEnabled = true;
    }
}
