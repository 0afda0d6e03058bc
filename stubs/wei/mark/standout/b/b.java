/*
 * Stand-in for StandOut's Window class (wei.mark.standout.ui.Window, obfuscated as b.b in the
 * app). It is the overlay's frame: it hands keys to its StandOutWindow and edits its own size
 * and position on the screen.
 */
package wei.mark.standout.b;

import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;

public class b extends FrameLayout {
    public final int id;
    private final StandOutWindow owner;

    public b(StandOutWindow owner, int id) {
        super(owner);
        this.owner = owner;
        this.id = id;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (owner.a(id, this, event))
            return true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            owner.h(id);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // edit
    public Editor a() {
        return new Editor();
    }

    public final class Editor {
        private final WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();

        // setSize
        public Editor a(int width, int height, boolean skip) {
            params.width = width;
            params.height = height;
            return this;
        }

        // setPosition
        public Editor a(int x, int y) {
            params.x = x;
            params.y = y;
            return this;
        }

        // commit
        public void a() {
            owner.update(b.this, params);
        }
    }
}
