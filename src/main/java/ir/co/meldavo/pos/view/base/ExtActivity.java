/*
 * Base of the screens that serve an outside caller (another app, the cash register, the local
 * web server, the web-pay socket). They answer their caller on their own timers, so the idle
 * timer that returns home stays off here.
 */
package ir.co.meldavo.pos.view.base;

public class ExtActivity extends TypeFaceActivity {
}
