/*
 * Calls EaseUserUtils directly on bare TextView and ImageView objects, with no module or Activity,
 * to fix what a list row shows for a user. The nickname comes from a JSON map keyed by user name
 * and falls back to the user name; the avatar comes from a JSON map of file paths or from a URL
 * string and falls back to ease_default_avatar. Robolectric shadows report which resource or file
 * path a drawable was made from.
 */
package com.dorrobex.vuieasechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.dorrobex.uieasechat.R;
import com.hyphenate.easeui.utils.EaseUserUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** EaseUserUtils: the nickname and avatar a list row shows, and what it falls back to. */
@RunWith(RobolectricTestRunner.class)
public class ListsUserUtilsTest {
    /**
     * The Robolectric application context, used to build the views.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void nicknameFallsBackToTheUserName() throws Exception {
        TextView view = new TextView(context);
        EaseUserUtils.setUserNick("bob", view, null);
        assertEquals("bob", view.getText().toString());
        // An empty nickname counts as none, so bob still shows his user name.
        EaseUserUtils.setUserNick("bob", view, new JSONObject("{\"eve\":\"Eve\",\"bob\":\"\"}"));
        assertEquals("bob", view.getText().toString());
        EaseUserUtils.setUserNick("eve", view, new JSONObject("{\"eve\":\"Eve\"}"));
        assertEquals("Eve", view.getText().toString());
    }

    @Test
    public void avatarIsTheDefaultUnlessTheJsonNamesAFileThatExists() throws Exception {
        File png = File.createTempFile("avatar", ".png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        JSONObject avatars = new JSONObject().put("eve", "file://" + png.getPath()).put("bob", png.getPath() + ".gone");
        ImageView view = new ImageView(context);
        // Covers a null map, a missing file and a user absent from the map, all of which must end
        // with the default avatar.
        for (JSONObject json : new JSONObject[]{null, avatars}) {
            for (String user : new String[]{"bob", "nobody"}) {
                // Clears the view first, so each assertion sees what this call set and not the
                // previous pass's drawable.
                view.setImageDrawable(null);
                EaseUserUtils.setUserAvatar(context, user, json, view);
                assertEquals(R.drawable.ease_default_avatar, shadowOf(view.getDrawable()).getCreatedFromResId());
            }
        }
        EaseUserUtils.setUserAvatar(context, "eve", avatars, view);
        assertEquals(png.getPath(), shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath());
        png.delete();
    }

    @Test
    public void urlLoadsThroughGlideAndALaterAvatarDropsThatLoad() {
        ImageView view = new ImageView(context);
        EaseUserUtils.setUserAvatar(context, "bob", "http://localhost:1/bob.png", view);
        // A URL starts a Glide load whose Request is kept in the view's tag, with the default
        // avatar shown meanwhile.
        assertTrue(view.getTag() instanceof Request);
        assertEquals(R.drawable.ease_default_avatar, shadowOf(view.getDrawable()).getCreatedFromResId());
        // the row is reused for a user without an avatar: the pending load must not land on it
        EaseUserUtils.setUserAvatar(context, "eve", "", view);
        // An empty avatar string leaves no Request in the tag and shows the default.
        assertNull(view.getTag());
        assertEquals(R.drawable.ease_default_avatar, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
