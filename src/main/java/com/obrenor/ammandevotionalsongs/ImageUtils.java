/*
 * Puts a drawable resource straight onto an image view, with no scaling, caching or background
 * work.
 */
package com.obrenor.ammandevotionalsongs;

import android.content.res.Resources;
import android.widget.ImageView;

public class ImageUtils {
	static void loadImage(ImageView imageView, Resources resources, int drawableId) {
		imageView.setImageDrawable(resources.getDrawable(drawableId));
	}
}
