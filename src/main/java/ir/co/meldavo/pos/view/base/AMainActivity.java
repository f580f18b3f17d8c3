/*
 * Base of the main-flow screens that keep no idle timer of the base class (the in-app bill
 * inquiry runs its own, the update screen none).
 */
package ir.co.meldavo.pos.view.base;

public class AMainActivity extends TypeFaceActivity {
}
