/*
 * Shows a short toast with a view's text next to that view when the view is long-pressed. setup
 * attaches a listener that takes the text from the view's content description, while
 * StringResourceLongClickListener takes it from a string resource given at construction. Both
 * place the toast the same way: centred horizontally on the view and 48 dp above it, or just below
 * it when the view's top is less than 48 dp from the top of the screen. When the text is empty the
 * listener returns false and shows nothing.
 */
package com.heinrichreimersoftware.materialintro.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public final class CheatSheet {

    // Shows the content description as a toast near the view on long click
    public static void setup(View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                CharSequence contentDesc = view.getContentDescription();
                // Returning false reports the long click as not handled.
                if (TextUtils.isEmpty(contentDesc))
                    return false;

                final int[] screenPos = new int[2]; // origin is device display
                final Rect displayFrame = new Rect(); // includes decorations (e.g. status bar)
                view.getLocationOnScreen(screenPos);
                view.getWindowVisibleDisplayFrame(displayFrame);

                final Context context = view.getContext();
                final int width = view.getWidth();
                final int height = view.getHeight();
                // The x offset is measured from the screen centre because of CENTER_HORIZONTAL.
                // For example, a 200 px wide view at x 100 on a 1080 px screen gives centerX 200
                // and an offset of 200 - 540 = -340.
                final int centerX = screenPos[0] + width / 2;
                final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

                // This is 48 dp in pixels, truncated, so at density 2.0 it is 96.
                final int customYOffset = (int) (48.0f * context.getResources().getDisplayMetrics().density);

                Toast cheatSheet = Toast.makeText(context, contentDesc, Toast.LENGTH_SHORT);

                // The y offset is relative to the top of the visible display frame. With a frame
                // top of 24, a view height of 80 and an offset of 96, a view at y 60 gets 60 - 24
                // + 80 = 116, which is just below it. A view at y 300 gets 300 - 24 - 96 = 180,
                // which is 48 dp above its top.
                if (screenPos[1] < customYOffset) {
                    // Close to the top; show below the view
                    cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                            centerX - screenWidth / 2,
                            screenPos[1] - displayFrame.top + height);
                } else {
                    // Show above the view
                    cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                            centerX - screenWidth / 2,
                            screenPos[1] - displayFrame.top - customYOffset);
                }
                cheatSheet.show();
                // The long click is consumed once the toast is shown.
                return true;
            }
        });
    }

    // Shows the given string resource as a toast near the view on long click
    public static final class StringResourceLongClickListener implements View.OnLongClickListener {

        final int messageResId;

        public StringResourceLongClickListener(int messageResId) {
            this.messageResId = messageResId;
        }

        @Override
        public boolean onLongClick(View view) {
            // The text is looked up on each long click through the view's context. The placement
            // below repeats setup's logic exactly.
            CharSequence message = view.getContext().getString(messageResId);
            if (TextUtils.isEmpty(message))
                return false;

            final int[] screenPos = new int[2]; // origin is device display
            final Rect displayFrame = new Rect(); // includes decorations (e.g. status bar)
            view.getLocationOnScreen(screenPos);
            view.getWindowVisibleDisplayFrame(displayFrame);

            final Context context = view.getContext();
            final int width = view.getWidth();
            final int height = view.getHeight();
            final int centerX = screenPos[0] + width / 2;
            final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            final int customYOffset = (int) (48.0f * context.getResources().getDisplayMetrics().density);

            Toast cheatSheet = Toast.makeText(context, message, Toast.LENGTH_SHORT);

            if (screenPos[1] < customYOffset) {
                // Close to the top; show below the view
                cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                        centerX - screenWidth / 2,
                        screenPos[1] - displayFrame.top + height);
            } else {
                // Show above the view
                cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                        centerX - screenWidth / 2,
                        screenPos[1] - displayFrame.top - customYOffset);
            }
            cheatSheet.show();
            return true;
        }

    }
}
