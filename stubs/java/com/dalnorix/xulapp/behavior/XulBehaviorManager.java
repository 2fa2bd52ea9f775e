// Stand-in of the UI framework: the registry of behaviour factories by name.
package com.dalnorix.xulapp.behavior;

import android.text.TextUtils;

import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.utils.XulLog;

import java.util.HashMap;

public class XulBehaviorManager {
    private static final String TAG = XulBehaviorManager.class.getSimpleName();

    public interface IBehaviorFactory {
        XulUiBehavior createBehavior(XulPresenter presenter);

        Class getBehaviorClass();
    }

    private static HashMap<String, IBehaviorFactory> _behaviorFactories = new HashMap<String, IBehaviorFactory>();

    /** Registering a name again replaces its factory. */
    public static synchronized void registerBehavior(String name, IBehaviorFactory factory) {
        _behaviorFactories.put(name, factory);
    }

    public static synchronized Class<?> obtainBehaviorClass(String name) {
        IBehaviorFactory factory = _behaviorFactories.get(name);
        return factory == null ? null : factory.getBehaviorClass();
    }

    /** Creates the behaviour registered under name for the presenter; null for an empty or unknown name. */
    public static XulUiBehavior createBehavior(String name, XulPresenter presenter) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        IBehaviorFactory factory;
        synchronized (XulBehaviorManager.class) {
            factory = _behaviorFactories.get(name);
        }
        if (factory == null) {
            XulLog.w(TAG, "unknown behavior ", name);
            return null;
        }
        return factory.createBehavior(presenter);
    }
}
