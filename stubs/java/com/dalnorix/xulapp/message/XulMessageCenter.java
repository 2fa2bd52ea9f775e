// Stand-in of the UI framework: the message bus (tags, sticky, delayed and repeating messages).
package com.dalnorix.xulapp.message;

import android.os.Handler;
import android.os.Looper;

import com.dalnorix.xulapp.utils.XulLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Subscribers are the @XulSubscriber methods of a registered object and its superclasses, held
 * weakly. Timers run on the main looper; MAIN subscribers are called on the main thread (inline
 * when already on it), ASYNC ones on a pool. A sticky message is kept per tag and handed to
 * subscribers that register later.
 */
public class XulMessageCenter {
    private static final String TAG = XulMessageCenter.class.getSimpleName();
    private static final XulMessageCenter DEFAULT = new XulMessageCenter("default");
    private static final ExecutorService ASYNC_POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "XulMessageCenter-async");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final String name;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();
    private final Map<Integer, MessageHelper> stickyMessages = new ConcurrentHashMap<Integer, MessageHelper>();
    private volatile boolean closed;

    public XulMessageCenter(String name) {
        this.name = name;
    }

    public static XulMessageCenter getDefault() {
        return DEFAULT;
    }

    public static MessageHelper buildMessage() {
        return new MessageHelper(DEFAULT);
    }

    public static MessageHelper buildMessage(XulMessageCenter center) {
        return new MessageHelper(center);
    }

    public void register(Object subscriber) {
        if (subscriber == null || closed) {
            return;
        }
        for (Subscription subscription : subscriptions) {
            if (subscription.target.get() == subscriber) {
                return;
            }
        }
        List<Subscription> added = new ArrayList<Subscription>();
        Set<String> overridden = new HashSet<String>();
        for (Class<?> cls = subscriber.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Method method : cls.getDeclaredMethods()) {
                XulSubscriber annotation = method.getAnnotation(XulSubscriber.class);
                if (annotation == null || method.getParameterTypes().length > 1) {
                    continue;
                }
                String signature = method.getName() + Arrays.toString(method.getParameterTypes());
                if (!Modifier.isPrivate(method.getModifiers()) && !overridden.add(signature)) {
                    continue;
                }
                method.setAccessible(true);
                added.add(new Subscription(subscriber, method, annotation.tag(), annotation.mode()));
            }
        }
        subscriptions.addAll(added);
        for (Subscription subscription : added) {
            MessageHelper sticky = stickyMessages.get(subscription.tag);
            if (sticky != null) {
                deliver(subscription, sticky.data);
            }
        }
    }

    public void unregister(Object subscriber) {
        for (Subscription subscription : subscriptions) {
            Object target = subscription.target.get();
            if (target == null || target == subscriber) {
                subscription.active = false;
                subscriptions.remove(subscription);
            }
        }
    }

    /** Stops this centre's timers, drops its sticky messages and subscribers. */
    public void close() {
        closed = true;
        handler.removeCallbacksAndMessages(null);
        stickyMessages.clear();
        for (Subscription subscription : subscriptions) {
            subscription.active = false;
        }
        subscriptions.clear();
    }

    private void dispatch(int tag, Object data) {
        for (Subscription subscription : subscriptions) {
            if (subscription.tag == tag) {
                deliver(subscription, data);
            }
        }
    }

    private void deliver(final Subscription subscription, final Object data) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                subscription.invoke(data);
            }
        };
        if (subscription.mode == XulThreadMode.ASYNC) {
            ASYNC_POOL.execute(call);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            handler.post(call);
        }
    }

    @Override
    public String toString() {
        return "XulMessageCenter(" + name + ")";
    }

    private static class Subscription {
        final WeakReference<Object> target;
        final Method method;
        final int tag;
        final XulThreadMode mode;
        volatile boolean active = true;

        Subscription(Object target, Method method, int tag, XulThreadMode mode) {
            this.target = new WeakReference<Object>(target);
            this.method = method;
            this.tag = tag;
            this.mode = mode;
        }

        void invoke(Object data) {
            Object receiver = target.get();
            if (!active || receiver == null) {
                return;
            }
            Class<?>[] parameters = method.getParameterTypes();
            try {
                if (parameters.length == 0) {
                    method.invoke(receiver);
                } else if (data == null || parameters[0].isInstance(data)) {
                    method.invoke(receiver, data);
                }
            } catch (Exception e) {
                XulLog.e(TAG, "subscriber ", method, " failed for tag ", tag, " ", e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    public static class MessageHelper {
        private final XulMessageCenter center;
        private int tag;
        private Object data;
        private long delay;
        private long interval;
        private int repeat = 1;
        private long period;
        private int remaining;
        private volatile boolean cancelled;
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                fire();
            }
        };

        MessageHelper(XulMessageCenter center) {
            this.center = center;
        }

        public MessageHelper setTag(int tag) {
            this.tag = tag;
            return this;
        }

        public MessageHelper setData(Object data) {
            this.data = data;
            return this;
        }

        public MessageHelper setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public MessageHelper setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        /** Number of deliveries in all; the first one comes at once (or after the delay). */
        public MessageHelper setRepeat(int repeat) {
            this.repeat = repeat;
            return this;
        }

        public MessageHelper post() {
            return send(false);
        }

        /** Also keeps this message for subscribers that register later, until cancelled. */
        public MessageHelper postSticky() {
            return send(true);
        }

        /** Withdraws the sticky copy and any pending delayed or repeating delivery. */
        public void cancel() {
            cancelled = true;
            if (center == null) {
                return;
            }
            center.handler.removeCallbacks(tick);
            center.stickyMessages.remove(tag, this);
        }

        private MessageHelper send(boolean sticky) {
            if (center == null || center.closed) {
                return this;
            }
            cancelled = false;
            period = interval;
            remaining = Math.max(1, repeat);
            if (sticky) {
                center.stickyMessages.put(tag, this);
            }
            if (delay > 0) {
                center.handler.postDelayed(tick, delay);
            } else {
                fire();
            }
            return this;
        }

        private void fire() {
            if (cancelled || center.closed) {
                return;
            }
            center.dispatch(tag, data);
            if (period > 0 && --remaining > 0) {
                center.handler.postDelayed(tick, period);
            }
        }
    }
}
