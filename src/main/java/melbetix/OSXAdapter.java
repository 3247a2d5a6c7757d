/*
 * Connects the macOS application menu to handler methods through a dynamic proxy for
 * com.apple.eawt.ApplicationListener, created by reflection, whose callbacks arrive in invoke.
 * Every static setter goes through register, which builds the one shared adapter and listener on
 * first use and sets the target again on each later call. The last target passed is therefore the
 * one all three handlers are invoked on.
 */
package melbetix;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Hooks the macOS application menu (Quit, About, Preferences) to methods of a target object
 * through com.apple.eawt, found by reflection so that this class compiles everywhere
 * (after Apple's OSXAdapter sample). The target methods take no arguments.
 */
public class OSXAdapter implements InvocationHandler {

    /**
     * These are static so the application object, its listener proxy and the adapter are created
     * once per process, however many handlers are set.
     */
    private static Object application;
    private static Object listenerProxy;
    private static OSXAdapter adapter;

    private Method quitMethod;
    private Method aboutMethod;
    private Method preferencesMethod;
    private Object target;

    public static void setQuitHandler(Object target, Method quitHandler) {
        register(target).quitMethod = quitHandler;
    }

    public static void setAboutHandler(Object target, Method aboutHandler) {
        register(target).aboutMethod = aboutHandler;
    }

    public static void setPreferencesHandler(Object target, Method prefsHandler) {
        OSXAdapter a = register(target);
        a.preferencesMethod = prefsHandler;
        // If com.apple.eawt could not be loaded, application is still null here, and the resulting
        // exception is printed instead of thrown.
        try {
            application.getClass().getMethod("setEnabledPreferencesMenu", boolean.class).invoke(application, true);
        } catch (Exception ex) {
            System.err.println("OSXAdapter could not enable the Preferences menu: " + ex);
        }
    }

    private static synchronized OSXAdapter register(Object target) {
        // Synchronized and guarded by the null check, so concurrent setters still create one
        // proxy. A failed lookup keeps the adapter, so later setters only store their methods.
        if (adapter == null) {
            adapter = new OSXAdapter();
            try {
                Class<?> appClass = Class.forName("com.apple.eawt.Application");
                application = appClass.getMethod("getApplication").invoke(null);
                Class<?> listenerClass = Class.forName("com.apple.eawt.ApplicationListener");
                listenerProxy = Proxy.newProxyInstance(OSXAdapter.class.getClassLoader(),
                        new Class<?>[]{listenerClass}, adapter);
                appClass.getMethod("addApplicationListener", listenerClass).invoke(application, listenerProxy);
            } catch (Exception ex) {
                System.err.println("com.apple.eawt is not available: " + ex);
            }
        }
        adapter.target = target;
        return adapter;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Method handler = null;
        // Listener callbacks are told apart by method name; any other callback returns null
        // without running a handler.
        switch (method.getName()) {
            case "handleQuit" -> handler = quitMethod;
            case "handleAbout" -> handler = aboutMethod;
            case "handlePreferences" -> handler = preferencesMethod;
            default -> {
                return null;
            }
        }
        if (handler != null) {
            // setAccessible allows private handler methods, such as ones found with
            // getDeclaredMethod, to be called; they always get no arguments.
            handler.setAccessible(true);
            handler.invoke(target, (Object[]) null);
            // the event is handled: no default About box; Quit goes on
            if (args != null && args.length > 0 && args[0] != null) {
                // setHandled is looked up on the event's own class, so an event class without it
                // makes invoke throw NoSuchMethodException.
                args[0].getClass().getMethod("setHandled", boolean.class)
                        .invoke(args[0], !method.getName().equals("handleQuit"));
            }
        }
        return null;
    }
}
