/*
 * Builds form views in code: text fields, an icon, labels, dividers and the layouts that hold
 * them, all using one font loaded once from the app's assets. A caller makes a field with one of
 * the two field builders and passes it to createInputRow, which puts it in a padded box with a 50
 * dp icon, or to createFormCard, which lines it up with amount and pin text views in three
 * weighted columns. Several builders reuse the ids et_1, label1 and label2 and the fixed id 2005,
 * and the RelativeLayout rules of fields and value labels depend on those ids being on siblings in
 * the same box.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ui.format.SeparatedTextWatcher;
import ui.format.FormatUtils;

import ir.co.meldavo.pos.d300.R;
import ir.co.meldavo.pos.model.Application;

public class InputViewFactory {

    /**
     * Loaded once, when the class is first used, through the application context.
     * Application.getAppContext must therefore be ready before any builder runs, and a missing
     * font asset makes class loading fail.
     */
    private static Typeface typeface =
            Typeface.createFromAsset(Application.getAppContext().getAssets(),
                    Application.getAppContext().getString(R.string.app_font));

    /**
     * Digit-only field that fills its RelativeLayout parent, anchored left and vertically centred.
     * The key listener limits typing to 0-9, while type only sets the raw input type, which picks
     * the soft keyboard and does not widen what can be typed.
     */
    public static EditText createInputField(Context context, int type, final boolean isWallet) {
        EditText editText = new EditText(context);
        editText.setTextColor(Color.parseColor("#000000"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        editText.setLayoutParams(params);
        editText.setId(R.id.et_1);
        // A zero alpha makes the field transparent, so the box background shows through it.
        editText.setBackgroundColor(Color.parseColor("#00ffffff"));
        editText.setPaddingRelative(context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium)
        );
        // The absolute padding set here is the one that takes effect: left and top get
        // base_margin_low, right and bottom get base_margin_medium, whatever the layout direction.
        editText.setPadding(context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium)
        );
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        editText.setRawInputType(type);
        editText.addTextChangedListener(new SeparatedTextWatcher(editText));
        editText.setSingleLine(true);
        // Replaces any earlier filters. With a limit of 3, a fourth typed digit is refused, and
        // setText("12345") keeps only "123".
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        editText.setTypeface(typeface);
        return editText;
    }

    /**
     * Text field placed with rules against the parent's left edge and the view with id 2005, so
     * it needs createIconView's icon as a sibling in the same RelativeLayout. It has no key
     * listener or length filter, so any characters the input type allows can be entered, at any
     * length.
     */
    public static EditText createRightInputField(Context context, int type, final boolean isPersian) {
        EditText editText = new EditText(context);
        editText.setTextColor(Color.parseColor("#000000"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // 2005 is the id given to the icon view in createIconView
        params.addRule(RelativeLayout.LEFT_OF, 2005);
        editText.setLayoutParams(params);
        editText.setId(R.id.et_1);
        editText.setBackgroundResource(android.R.color.transparent);
        editText.setPaddingRelative(context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium)
        );
        editText.setPadding(context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium)
        );
        editText.setRawInputType(type);
        editText.addTextChangedListener(new SeparatedTextWatcher(editText));
        editText.setSingleLine(true);
        editText.setTypeface(typeface);
        return editText;
    }

    /**
     * The icon is added before the field, so where they overlap the field is drawn on top.
     * inputField must not already have a parent, because addView throws IllegalStateException for
     * a view that has one.
     */
    public static RelativeLayout createInputRow(final Context context, final int icon, final EditText inputField) {
        RelativeLayout layout = createBoxLayout(context);
        layout.addView(createIconView(context, icon));
        layout.addView(inputField);
        return layout;
    }


    /**
     * Builds a card of three columns. In left-to-right layout they are: the input column (weight
     * 3), the info column (weight 16) holding amount, a divider and pin, and the label column
     * (weight 4) with two fixed captions split by a divider. The columns share the row 3:16:4, so
     * a 230 px row gives 30, 160 and 40 px. amount, inputField and pin must have no parent yet.
     */
    public static RelativeLayout createFormCard(Context context, final TextView amount, final EditText inputField, final TextView pin) {
        RelativeLayout layout = createBoxLayout(context);

        LinearLayout containerLayout = createHorizontalLayout(context);
        LinearLayout label = createWeightedColumn(context, 4, Gravity.CENTER);
        LinearLayout info = createWeightedColumn(context, 16, Gravity.RIGHT);
        LinearLayout ed = createWeightedColumn(context, 3, Gravity.CENTER);

        // The caption strings are written here rather than read from resources, so they do not
        // change with the device locale.
        TextView labelText = createValueLabel(context, "عنوان");
        TextView divider1 = createDivider(context, 3);
        TextView labelPin = createValueLabel(context, "شبا");
        label.addView(labelText);
        label.addView(divider1);
        label.addView(labelPin);


        TextView divider2 = createDivider(context, 3);
        info.addView(amount);
        info.addView(divider2);
        info.addView(pin);


        ed.addView(inputField);


        containerLayout.addView(ed);
        containerLayout.addView(info);
        containerLayout.addView(label);
        layout.addView(containerLayout);
        return layout;
    }

    /**
     * The fixed id 2005 is the id that createRightInputField's LEFT_OF rule looks for, so the two
     * values must be changed together. The colour filter tints the drawable with textBlack,
     * replacing its own colours where it is opaque.
     */
    public static ImageView createIconView(Context context, int icon) {
        ImageView iconImage = new ImageView(context);
        iconImage.setId(2005);
        iconImage.setColorFilter(context.getResources().getColor(R.color.textBlack));
        iconImage.setImageResource(icon);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Both sides are 50 dp converted by FormatUtils.dpToPx and truncated to whole pixels.
        params.width = (int) FormatUtils.dpToPx(context, 50.0F);
        params.height = (int) FormatUtils.dpToPx(context, 50.0F);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The left margin keeps a gap between the icon and whatever sits to its left.
        params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium);
        iconImage.setLayoutParams(params);
        return iconImage;
    }

    /**
     * Full-width label with id label1, the id createValueLabel's BELOW rule points to. Because it
     * uses LinearLayout params, its base_margin_high margins on both sides apply when the parent
     * is a LinearLayout.
     */
    public static TextView createLabel(Context context, final String labelText) {
        TextView textView = new TextView(context);
        textView.setId(R.id.label1);
        textView.setPaddingRelative(context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low)
        );
        textView.setText(labelText);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.base_margin_high);
        params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.base_margin_high);
        textView.setTextColor(Color.parseColor("#000000"));
        textView.setLayoutParams(params);
        textView.setTypeface(typeface);
        return textView;
    }

    /**
     * Centred black text view with id label2. Its BELOW label1 and ALIGN_PARENT_RIGHT rules work
     * only in a RelativeLayout parent; in createFormCard's LinearLayout column they have no
     * effect, and the children stack in the order they are added.
     */
    public static TextView createValueLabel(Context context, final String labelText) {
        TextView textView = new TextView(context);
        textView.setId(R.id.label2);
        textView.setPaddingRelative(context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low)
        );
        textView.setText(labelText);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium);
        params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.BELOW, R.id.label1);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.parseColor("#000000"));
        textView.setLayoutParams(params);
        textView.setTypeface(typeface);
        return textView;
    }

    /**
     * Uses the same id label1 as createLabel, so createValueLabel's BELOW rule can anchor a value
     * under a header just as under a label. The header is aligned to its parent's right edge and
     * sized to its text.
     */
    public static TextView createHeaderLabel(Context context, final String headertext) {
        TextView textView = new TextView(context);
        textView.setId(R.id.label1);
        textView.setPaddingRelative(context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low),
                context.getResources().getDimensionPixelSize(R.dimen.base_margin_low)
        );
        textView.setText(headertext);
        textView.setTextColor(Color.parseColor("#444444"));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        params.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium);
        params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textView.setTextColor(Color.parseColor("#000000"));
        textView.setLayoutParams(params);
        textView.setTypeface(typeface);
        return textView;
    }

    /**
     * Empty text view used only as a filled strip across the parent's width. height is taken in
     * raw pixels, not dp, so createFormCard's 3 gives a 3 px line on every screen density.
     */
    public static TextView createDivider(Context context, int height) {
        TextView textView = new TextView(context);
        textView.setId(R.id.label2);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = height;
        textView.setBackgroundColor(Color.parseColor("#521b93"));
        textView.setLayoutParams(params);
        textView.setTypeface(typeface);
        return textView;
    }

    /**
     * Horizontal row that spans its parent's width with a stroked background. Its children share
     * the width by the weights that createWeightedColumn sets.
     */
    public static LinearLayout createHorizontalLayout(final Context context) {
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        layout.setLayoutParams(params);
        layout.setBackgroundResource(R.drawable.white_with_black_stroke);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        final int padding = context.getResources().getDimensionPixelSize(R.dimen.base_margin_low);
        return layout;
    }

    /**
     * A width of 0 plus a weight lets LinearLayout split the row's width in proportion to the
     * weights of all columns. The column takes the row's height, stacks its children vertically
     * and aligns them by gravity.
     */
    public static LinearLayout createWeightedColumn(final Context context, final int weight, final int gravity) {
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.width = 0;
        params.height = LinearLayout.LayoutParams.MATCH_PARENT;
        params.weight = weight;
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(gravity);
        layout.setBackgroundResource(R.drawable.white_with_black_stroke);
        final int padding = context.getResources().getDimensionPixelSize(R.dimen.base_margin_low);
        return layout;
    }

    /**
     * Base box for rows and cards. It is a RelativeLayout that carries LinearLayout params, so its
     * bottom margin of base_margin_medium spaces boxes stacked in a vertical LinearLayout. Padding
     * of base_margin_low on every side keeps children off the edge of input_text_bg.
     */
    public static RelativeLayout createBoxLayout(Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen.base_margin_medium);
        layout.setLayoutParams(params);
        layout.setBackgroundResource(R.drawable.input_text_bg);
        final int padding = context.getResources().getDimensionPixelSize(R.dimen.base_margin_low);
        layout.setPadding(padding, padding, padding, padding);
        return layout;
    }
}
