/*
 * run() reads the calls file named by the "calls" system property, starts the notice,
 * questionnaire and file servers, grants the notification permission, readies the manifest's
 * services and builds MainActivity. Each line is then called by reflection, and its result or the
 * exception's cause is printed. After setup and after every line, settle() starts any services the
 * app asked for, idles the main looper and prints new log lines until the app goes quiet. The
 * server map, the service controllers, the created set and the printedLogs cursor carry over
 * between lines, so every service is created once and every log line is printed once.
 */
package com.norrinix.peng.gw;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import servers.FileServer;
import servers.LocalServer;
import servers.NoticeServer;
import servers.QuestionnaireServer;

/**
 * Plays Unity's part: starts the app, then makes each call of a calls file as Unity's scripts
 * would, and prints what each call returns and every message the app sends to Unity.
 * A line is {@code full.class.Name.method | arg | arg}; {notice}, {questionnaire} and {files}
 * stand for the local servers' addresses, an Activity or Context argument is the running activity,
 * an argument for an interface becomes an object that prints each call made on it and answers its
 * text, and any other argument is read as JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCallRunner {
    /**
     * Maps each placeholder to its server's URL; convert substitutes these into every argument
     * text.
     */
    private final Map<String, String> servers = new HashMap<>();
    /**
     * One controller per manifest service, built in prepareServices and reused for every later
     * start.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Components whose onCreate has already run.
     */
    private final Set<ComponentName> created = new HashSet<>();
    /**
     * Index of the first log entry not yet printed; it survives across settle() calls.
     */
    private int printedLogs;

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls", "examples/calls.txt");
        servers.put("{notice}", LocalServer.url(LocalServer.start(new NoticeServer())));
        servers.put("{questionnaire}", LocalServer.url(LocalServer.start(new QuestionnaireServer())));
        servers.put("{files}", LocalServer.url(LocalServer.start(new FileServer())));
        Application app = RuntimeEnvironment.getApplication();
        // The player allows notifications, as a user would.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Services are readied before the activity is built, so binds made during startup already
        // resolve.
        prepareServices(app);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settling first prints the startup messages before the first call's output.
        settle(activity);
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                Object result = call(activity, line);
                if (result != null) {
                    System.out.println("  returned: " + result);
                }
            } catch (Throwable t) {
                // Method.invoke wraps the method's own exception in InvocationTargetException, so
                // its cause is printed; an exception thrown here directly, such as
                // NoSuchMethodException, has no cause and is printed itself.
                Throwable cause = t.getCause() != null ? t.getCause() : t;
                System.out.println("  threw: " + cause);
            }
            // Runs even after a failed call, so work the call started is still shown before the
            // next line.
            settle(activity);
        }
    }

    private Object call(Activity activity, String line) throws Exception {
        // The -1 limit keeps trailing empty arguments, so "a.B.m | x | " gives two arguments, the
        // second one empty.
        String[] parts = line.split(" \\| ", -1);
        // The last dot splits the class from the method: "com.x.Y.m" names class com.x.Y and
        // method m.
        int dot = parts[0].lastIndexOf('.');
        Class<?> cls = Class.forName(parts[0].substring(0, dot));
        String name = parts[0].substring(dot + 1);
        int count = parts.length - 1;
        // The first public method with this name and argument count is used; overloads are told
        // apart only by their count.
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != count) {
                continue;
            }
            Object[] args = new Object[count];
            for (int i = 0; i < count; i++) {
                args[i] = convert(activity, m.getParameterTypes()[i], parts[i + 1].trim());
            }
            // Instance methods are called on the class's public static INSTANCE field.
            Object target = Modifier.isStatic(m.getModifiers()) ? null : cls.getField("INSTANCE").get(null);
            return m.invoke(target, args);
        }
        throw new NoSuchMethodException(parts[0] + " with " + count + " arguments");
    }

    private Object convert(Activity activity, Class<?> type, String text) {
        // Placeholders are replaced before any conversion, so they work inside JSON arguments too.
        for (Map.Entry<String, String> server : servers.entrySet()) {
            text = text.replace(server.getKey(), server.getValue());
        }
        // The literal null gives null for any parameter type, before any conversion is tried.
        if (text.equals("null")) {
            return null;
        } else if (type == String.class) {
            return text;
        } else if (type.isAssignableFrom(activity.getClass()) || type == Context.class) {
            return activity;
        } else if (type.isInterface() && type != List.class) {
            final String answer = text;
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    // toString gives the interface's simple name; other Object methods such as
                    // equals and hashCode run on the answer string.
                    return method.getName().equals("toString") ? type.getSimpleName() : method.invoke(answer, args);
                }
                System.out.println("  " + type.getSimpleName() + "." + method.getName()
                        + (args == null ? "()" : java.util.Arrays.toString(args)));
                Class<?> r = method.getReturnType();
                // String methods return the line's text; boolean, int and long methods return
                // false, 0 and 0L; every other method returns null.
                return r == String.class ? answer : r == boolean.class ? Boolean.FALSE
                        : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
            });
        }
        // numbers, booleans, lists and request objects are read as JSON
        return new Gson().fromJson(text, type);
    }

    /** Runs the services the app started, then lets the main looper and background work settle. */
    private void settle(Activity activity) throws InterruptedException {
        Application app = activity.getApplication();
        long quietSince = System.currentTimeMillis();
        long end = quietSince + Long.getLong("settleMillis", 8000);
        // Stops after 1.5 s with nothing new, or at the settleMillis limit (8000 ms by default);
        // for example, a call whose background work logs at 1 s keeps the loop going until about
        // 2.5 s.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
            Intent started;
            // Drains every service start queued so far; each one counts as activity.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                startService(started);
                quietSince = System.currentTimeMillis();
            }
            // Runs the tasks posted to the main looper, where the app's messages to Unity are
            // sent.
            shadowOf(Looper.getMainLooper()).idle();
            if (printLogs()) {
                quietSince = System.currentTimeMillis();
            }
            // The pause lets background threads make progress between passes.
            Thread.sleep(50);
        }
    }

    /**
     * Makes each service of the manifest ready to be bound, as Android would bind it; a service
     * is created when it is first started or bound.
     */
    @SuppressWarnings("unchecked")
    private void prepareServices(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        // Each manifest service gets a controller, and the binder from its onBind is registered
        // for its intent; that one binder answers every later bindService for that intent.
        for (ServiceInfo service : info.services) {
            ComponentName component = new ComponentName(app, service.name);
            Intent intent = new Intent().setComponent(component);
            ServiceController<? extends Service> controller =
                    Robolectric.buildService((Class<? extends Service>) Class.forName(service.name), intent);
            services.put(component, controller);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, component, controller.get().onBind(intent));
        }
    }

    /** Android's part for a start or a bind: the service's onCreate once, then its onStartCommand. */
    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        ServiceController<? extends Service> controller = services.get(component);
        // Set.add returns true only the first time, so onCreate runs once per component.
        if (created.add(component)) {
            controller.create();
        }
        // Each start delivers the intent through onStartCommand, with the number of services
        // created so far as the start id.
        controller.withIntent(intent).startCommand(0, created.size());
        System.out.println("  service started: " + component.getShortClassName());
    }

    /** Prints what the app logged since the last look: messages to Unity and the stand-ins' calls. */
    private boolean printLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        boolean any = false;
        // Walks only the entries past printedLogs, so earlier lines are never printed again.
        for (; printedLogs < logs.size(); printedLogs++) {
            ShadowLog.LogItem item = logs.get(printedLogs);
            // Messages to Unity are printed with the "UnitySendMessage " prefix removed.
            if (item.tag.equals("Unity") && item.msg.startsWith("UnitySendMessage ")) {
                System.out.println("  to Unity: " + item.msg.substring("UnitySendMessage ".length()));
                any = true;
            } else if (item.type >= Log.INFO || Boolean.getBoolean("verbose")) {
                System.out.println("  [" + item.tag + "] " + item.msg);
                any = true;
            }
        }
        // True when anything was printed; settle() counts that as activity and waits longer, while
        // unprinted debug lines do not delay it.
        return any;
    }
}
