/*
 * Stand-in for StandOut's Window class (wei.mark.standout.ui.Window). It is the overlay's
 * frame: it hands keys to its StandOutWindow and edits its own size and position on the
 * screen.
 */
package wei.mark.standout.ui;

import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;

public class Window extends FrameLayout {
    public final int id;
    private final StandOutWindow owner;

    public Window(StandOutWindow owner, int id) {
        super(owner);
        this.owner = owner;
        this.id = id;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (owner.onKeyEvent(id, this, event))
            return true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            owner.unfocus(id);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public Editor edit() {
        return new Editor();
    }

    public final class Editor {
        private final WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();

        public Editor setSize(int width, int height, boolean skip) {
            params.width = width;
            params.height = height;
            return this;
        }

        public Editor setPosition(int x, int y) {
            params.x = x;
            params.y = y;
            return this;
        }

        public void commit() {
            owner.update(Window.this, params);
        }
    }
}
