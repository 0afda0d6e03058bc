package de.a.a.a.a;

import org.a.b.b_2;
import org.a.b.i;
import org.a.b.j;
import org.a.b.p;

public final class a extends b_2 {
    protected i a;

    private a(i baseLayout, i tagLayout) {
        this.a = tagLayout;
        a(baseLayout);
    }

    // Constructor
    public a(final i layout) {
        this(layout, new p("%c"));
    }

    // Constructor
    public a() {
        this(new p("%m%n"));
    }

    /**
     * @see b_2#a()
     */
    @Override
    public final void a() {
        // Are no resources to free
    }

    // Forwards the event to the Android log with the matching priority
    @Override
    public final void a(org.a.b.d.i paramLoggingEvent) {
        switch (((j) paramLoggingEvent.d).i)
        {
            case 5000:
                if (paramLoggingEvent.l != null) {
                    android.util.Log.v(a.a(paramLoggingEvent), d().a(paramLoggingEvent), paramLoggingEvent.l.a);
                } else {
                    android.util.Log.v(a.a(paramLoggingEvent), d().a(paramLoggingEvent));
                }
                break;
            case 10000:
                if (paramLoggingEvent.l != null) {
                    android.util.Log.d(a.a(paramLoggingEvent), d().a(paramLoggingEvent), paramLoggingEvent.l.a);
                } else {
                    android.util.Log.d(a.a(paramLoggingEvent), d().a(paramLoggingEvent));
                }
                break;
            case 20000:
                if (paramLoggingEvent.l != null) {
                    android.util.Log.i(a.a(paramLoggingEvent), d().a(paramLoggingEvent), paramLoggingEvent.l.a);
                } else {
                    android.util.Log.i(a.a(paramLoggingEvent), d().a(paramLoggingEvent));
                }
                break;

            case 30000:
                if (paramLoggingEvent.l != null) {
                    android.util.Log.w(a.a(paramLoggingEvent), d().a(paramLoggingEvent), paramLoggingEvent.l.a);
                } else {
                    android.util.Log.w(a.a(paramLoggingEvent), d().a(paramLoggingEvent));
                }
                break;

            case 40000:
                if (paramLoggingEvent.l != null) {
                    android.util.Log.e(a.a(paramLoggingEvent), d().a(paramLoggingEvent), paramLoggingEvent.l.a);
                } else {
                    android.util.Log.e(a.a(paramLoggingEvent), d().a(paramLoggingEvent));
                }
                break;

            case 50000:
                if (paramLoggingEvent.l != null) {
                    android.util.Log.wtf(a.a(paramLoggingEvent), d().a(paramLoggingEvent), paramLoggingEvent.l.a);
                } else {
                    android.util.Log.wtf(a.a(paramLoggingEvent), d().a(paramLoggingEvent));
                }
        }
    }
}
