package cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Avatar images from an assets folder, one "<name>.png" each.
 */
public class AvatarLoader {
	private final String folder;

	public AvatarLoader(String folder) {
		this.folder = folder;
	}

	/**
	 * The avatar scaled to width x height, or null when there is no such avatar.
	 */
	public Bitmap load(Context context, String name, int width, int height) {
		Bitmap bitmap;
		try {
			InputStream input = context.getAssets().open(folder + "/" + name + ".png");
			bitmap = BitmapFactory.decodeStream(input);
			input.close();
		} catch (IOException e) {
			return null;
		}
		return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
