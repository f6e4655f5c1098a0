/*
 * Stand-in for PicassoLoader of the avatar-view-picasso library (agency.tango.android), which no
 * registry here serves. It holds only the members that this app calls, written from the app's
 * calls; the picture is fetched by the real Picasso.
 */
package agency.tango.android.avatarview.loader;

import agency.tango.android.avatarview.views.AvatarView;

import com.squareup.picasso.Picasso;

/**
 * Loads a picture into an AvatarView. The name's first letter shows until the picture arrives, and
 * stays when the picture cannot be had.
 */
public class PicassoLoader {

    public void loadImage(AvatarView avatarView, String avatarUrl, String name) {
        avatarView.showLetter(name);
        // Without a placeholder Picasso leaves the view empty while loading and on an error, so the
        // letter shows; a later load into the same view cancels this one.
        Picasso.with(avatarView.getContext()).load(avatarUrl).into(avatarView);
    }
}
