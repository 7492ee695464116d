/*
 * Builds a looping frame animation from drawables named frameName followed by 1 through count,
 * e.g. "spin" and 3 give spin1, spin2, spin3, each shown for duration ms; names not found in the
 * application's package are skipped.
 */
package app.ad.feed;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.zalratec.ReaderApplication;

public class FrameAnimationDrawable extends AnimationDrawable {

    public FrameAnimationDrawable(Context ctx, String frameName, int count, int duration) {
        for (int i = 1; i < count + 1; i++) {
            int id = ctx.getResources().getIdentifier(frameName + i, "drawable", ReaderApplication.getInstance().packageName);
            Drawable d = id == 0 ? null : ContextCompat.getDrawable(ctx, id);
            if (d != null) {
                addFrame(d, duration);
            }
        }
        setOneShot(false);
    }

}
