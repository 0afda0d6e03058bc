package de.a.a.a.a;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;

public final class a extends AppenderSkeleton {
    protected Layout a;

    private a(Layout baseLayout, Layout tagLayout) {
        this.a = tagLayout;
        setLayout(baseLayout);
    }

    // Constructor
    public a(final Layout layout) {
        this(layout, new PatternLayout("%c"));
    }

    // Constructor
    public a() {
        this(new PatternLayout("%m%n"));
    }

    /**
     * @see AppenderSkeleton#close()
     */
    @Override
    public final void close() {
        // Are no resources to free
    }

    @Override
    public final boolean requiresLayout() {
        return true;
    }

    // Forwards the event to the Android log with the matching priority
    @Override
    public final void append(org.apache.log4j.spi.LoggingEvent paramLoggingEvent) {
        switch (paramLoggingEvent.getLevel().toInt())
        {
            case 5000:
                if (paramLoggingEvent.getThrowableInformation() != null) {
                    android.util.Log.v(a.format(paramLoggingEvent), getLayout().format(paramLoggingEvent), paramLoggingEvent.getThrowableInformation().getThrowable());
                } else {
                    android.util.Log.v(a.format(paramLoggingEvent), getLayout().format(paramLoggingEvent));
                }
                break;
            case 10000:
                if (paramLoggingEvent.getThrowableInformation() != null) {
                    android.util.Log.d(a.format(paramLoggingEvent), getLayout().format(paramLoggingEvent), paramLoggingEvent.getThrowableInformation().getThrowable());
                } else {
                    android.util.Log.d(a.format(paramLoggingEvent), getLayout().format(paramLoggingEvent));
                }
                break;
            case 20000:
                if (paramLoggingEvent.getThrowableInformation() != null) {
                    android.util.Log.i(a.format(paramLoggingEvent), getLayout().format(paramLoggingEvent), paramLoggingEvent.getThrowableInformation().getThrowable());
                } else {
                    android.util.Log.i(a.format(paramLoggingEvent), getLayout().format(paramLoggingEvent));
                }
                break;

            case 30000:
                if (paramLoggingEvent.getThrowableInformation() != null) {
                    android.util.Log.w(a.format(paramLoggingEvent), getLayout().format(paramLoggingEvent), paramLoggingEvent.getThrowableInformation().getThrowable());
                } else {
                    android.util.Log.w(a.format(paramLoggingEvent), getLayout().format(paramLoggingEvent));
                }
                break;

            case 40000:
                if (paramLoggingEvent.getThrowableInformation() != null) {
                    android.util.Log.e(a.format(paramLoggingEvent), getLayout().format(paramLoggingEvent), paramLoggingEvent.getThrowableInformation().getThrowable());
                } else {
                    android.util.Log.e(a.format(paramLoggingEvent), getLayout().format(paramLoggingEvent));
                }
                break;

            case 50000:
                if (paramLoggingEvent.getThrowableInformation() != null) {
                    android.util.Log.wtf(a.format(paramLoggingEvent), getLayout().format(paramLoggingEvent), paramLoggingEvent.getThrowableInformation().getThrowable());
                } else {
                    android.util.Log.wtf(a.format(paramLoggingEvent), getLayout().format(paramLoggingEvent));
                }
        }
    }
}
