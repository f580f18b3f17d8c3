/*
 * Loads an installed app's icon off the main thread and shows it in an ImageView. loadAppIcon
 * starts a one-shot AsyncTask that holds its inputs only weakly, fetches the icon in the
 * background and sets it on the view on the UI thread.
 */
package app.appicons;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class AppIconLoader {

	public static void loadAppIcon(PackageManager packageManager, String packageName, ImageView imageView) {
		new AppIconTask(packageManager, packageName, imageView).execute(null, null, null);
	}

	private static class AppIconTask extends AsyncTask<Void, Void, Drawable> {
		private Exception error = null;
		private WeakReference<PackageManager> packageManager;
		private WeakReference<String> packageName;
		private WeakReference<ImageView> imageView;

		AppIconTask(PackageManager packageManager, String packageName, ImageView imageView) {
			this.packageManager = new WeakReference<PackageManager>(packageManager);
			this.packageName = new WeakReference<String>(packageName);
			this.imageView = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			Drawable appIcon = null;
			try {
				PackageManager pm = packageManager.get();
				String pn = packageName.get();
				// If either weak reference was cleared before the task ran, no lookup happens and
				// null is returned.
				if (pm != null && pn != null) {
					appIcon = pm.getApplicationIcon(pn);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				error = e;
			}
			return appIcon;
		}

		@Override
		protected void onPostExecute(Drawable drawable) {
			ImageView iv = imageView.get();
			// Skips the update when the package was unknown, no icon was returned, or the view has
			// been collected.
			if (error == null && drawable != null && iv != null) {
				iv.setImageDrawable(drawable);
			}
		}

	}

}
