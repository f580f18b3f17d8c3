/*
 * Builds long-duration Snackbars with multi-line, centred, 20 sp text and an optional action. The
 * two factories differ only in where the background colour comes from: a resource looked up
 * through ResourceIds.resourceId, or an int the caller supplies.
 */
package app.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.resources.ResourceIds;

import com.google.android.material.snackbar.Snackbar;

import com.google.android.material.R;

public class SnackbarFactory {

    public static Snackbar makeSnackbar(Context context, View view, String message, String actionText, View.OnClickListener callback) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);

        View snackbarView = snackbar.getView();

        // The snackbar view must contain a TextView with id snackbar_text; otherwise the cast fails or the
        // next call throws on null.
        TextView viewText = (TextView) snackbarView.findViewById(R.id.snackbar_text);

        viewText.setSingleLine(false);
        viewText.setHorizontallyScrolling(false);

        snackbarView.setBackgroundColor(context.getResources().getColor(ResourceIds.resourceId));

        // setTextAlignment exists only from API 17 (JELLY_BEAN_MR1), so older devices centre the
        // text with gravity instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            viewText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            viewText.setGravity(Gravity.CENTER_HORIZONTAL);
        }


        viewText.setTextSize(20);

        // With a null callback no action is added and actionText is ignored.
        if (callback != null) {
            snackbar.setAction(actionText, callback);
            snackbar.setActionTextColor(Color.RED);
        }

        snackbar.show();

        return snackbar;
    }

    public static Snackbar makeSnackbarWithColor(Context context, View view, String message, String actionText, View.OnClickListener callback, int color) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);

        View snackbarView = snackbar.getView();

        TextView viewText = (TextView) snackbarView.findViewById(R.id.snackbar_text);

        viewText.setSingleLine(false);
        viewText.setHorizontallyScrolling(false);

        // Here color is a packed ARGB int, not a resource id as in makeSnackbar.
        snackbarView.setBackgroundColor(color);


        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            viewText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            viewText.setGravity(Gravity.CENTER_HORIZONTAL);
        }


        viewText.setTextSize(20);

        if (callback != null) {
            snackbar.setAction(actionText, callback);
            snackbar.setActionTextColor(Color.RED);
        }

        snackbar.show();

        return snackbar;
    }}
