/*
 * Reads typed lines from standard input and runs each one, either as a host command on a Host or
 * as a plug-in method call on the running UnityMainActivity, then prints the result and
 * MainActivity's texts. run creates the Host with echo on and launches MainActivity before it
 * reads anything. invoke chooses among methods of the same name by converting the text arguments
 * to each candidate's parameter types, then calls through Host.call, which also pumps. tap tries
 * the notification's actions before the views of MainActivity. Any throwable from a command is
 * printed after "! " and reading goes on.
 */
package com.jalvazo.camaliot;

import android.app.Notification;
import android.app.PendingIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command (start.sh): runs the app under Robolectric as Android would (Host) and reads
 * typed commands from standard input, playing the Unity scripts: a plug-in method by name with its
 * arguments, or a host command (grant, deny, feed FILE, wait SECONDS, wifi on|off, notification,
 * tap TEXT, quit).
 * It is run through JUnitCore so that it gets Robolectric's sandbox; it is not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private Host h;
    private String m_LastScreen = "";

    @Test
    public void run() throws Exception {
        h = new Host();
        h.echo = true;
        h.launch();
        // When no UnityMainActivity is running after launch, the message tells the user to answer
        // the dialog first; until then, plug-in commands fail in invoke.
        System.out.println("MainActivity started" + (h.unity() == null ? "; permission dialog open: type grant or deny" : ""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            // A blank line splits to a single empty word, which the next check skips along with
            // lines starting with '#'.
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#"))
                continue;
            System.out.println("> " + line.trim());
            try {
                // quit calls the plug-in's own quit first, but only if UnityMainActivity is
                // running; the loop also ends when input runs out.
                if (w[0].equals("quit")) {
                    // the Unity scripts quit through the plug-in (it unbinds), then the app ends
                    if (h.unity() != null)
                        invoke("quit", new String[0]);
                    break;
                }
                else if (w[0].equals("grant") || w[0].equals("deny")) {
                    h.answer(w[0].equals("grant"));
                    screen();
                } else if (w[0].equals("feed"))
                    h.feed(new File(w[1]));
                else if (w[0].equals("wait"))
                    h.waitSeconds(Double.parseDouble(w[1]));
                else if (w[0].equals("wifi"))
                    h.wifi(w[1].equals("on"));
                else if (w[0].equals("notification"))
                    notification();
                else if (w[0].equals("tap"))
                    tap(line.trim().substring(4));
                else
                    invoke(w[0], Arrays.copyOfRange(w, 1, w.length));
            } catch (Throwable e) {
                System.out.println("! " + e);
            }
        }
        System.out.println("quit");
    }

    /** A plug-in method by name; its arguments are converted to the parameter types. */
    private void invoke(String name, String[] args) throws Exception {
        if (h.unity() == null)
            throw new IllegalStateException("UnityMainActivity is not running");
        // The walk starts at the runtime class and moves up, so a subclass's declaration is tried
        // before its superclass's; only the name and the argument count are matched here.
        List<Method> candidates = new ArrayList<>();
        for (Class<?> c = h.unity().getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                    candidates.add(m);
        for (Method m : candidates) {
            Object[] values = new Object[args.length];
            try {
                for (int i = 0; i < args.length; i++)
                    values[i] = convert(m.getParameterTypes()[i], args[i]);
            } catch (NumberFormatException e) {
                continue;
            }
            // Host.call finds the method again from the converted values' types, invokes it on the
            // live activity and pumps before returning.
            Object result = h.call(name, values);
            System.out.println("-> " + (m.getReturnType() == void.class ? "done" : result));
            screen();
            return;
        }
        throw new IllegalArgumentException("no plug-in method " + name + " taking these " + args.length + " arguments");
    }

    private static Object convert(Class<?> type, String s) {
        if (type == String.class) return s;
        // Boolean.parseBoolean never throws: any text other than "true" (in any case) gives false.
        if (type == int.class) return Integer.parseInt(s);
        if (type == long.class) return Long.parseLong(s);
        if (type == float.class) return Float.parseFloat(s);
        if (type == double.class) return Double.parseDouble(s);
        if (type == boolean.class) return Boolean.parseBoolean(s);
        // arrays are typed comma-separated: a,b,c
        String[] parts = s.split(",");
        if (type == String[].class) return parts;
        // Every remaining parameter type is parsed as an int array, so "1,2,3" gives {1, 2, 3}.
        int[] ints = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            ints[i] = Integer.parseInt(parts[i]);
        return ints;
    }

    private void notification() {
        Notification n = h.notification();
        if (n == null) {
            System.out.println("no notification");
            return;
        }
        System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (n.actions != null)
            for (Notification.Action a : n.actions)
                System.out.println("  action: " + a.title);
    }

    /** Taps a notification action or a view of MainActivity (e.g. the Snackbar's) by its text. */
    private void tap(String text) throws PendingIntent.CanceledException {
        Notification n = h.notification();
        // Notification actions are checked before views, so an action whose title matches wins
        // over a view with the same text.
        if (n != null && n.actions != null)
            for (Notification.Action a : n.actions)
                if (text.contentEquals(a.title)) {
                    a.actionIntent.send();
                    h.pump();
                    return;
                }
        View v = h.main == null ? null : find(h.main.get().getWindow().getDecorView(), text);
        if (v == null)
            throw new IllegalArgumentException("nothing to tap: " + text);
        v.performClick();
        h.pump();
    }

    private static View find(View v, String text) {
        // The search is depth-first in child order, ignores case, and returns the first TextView
        // whose whole text matches.
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString()))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** What the person sees of MainActivity: its texts, and whether it is finishing. */
    private void screen() {
        // && binds tighter than ||, so this returns when there is no MainActivity, or when it is
        // destroyed and also has no window.
        if (h.main == null || h.main.get().isDestroyed() && h.main.get().getWindow() == null)
            return;
        List<String> texts = new ArrayList<>();
        collect(h.main.get().getWindow().getDecorView(), texts);
        String screen = "MainActivity shows: " + texts + (h.main.get().isFinishing() ? "\nMainActivity finishing" : "");
        // The screen is printed only when it differs from the last one printed, so commands that
        // change nothing add no output.
        if (!screen.equals(m_LastScreen))
            System.out.println(screen);
        m_LastScreen = screen;
    }

    private static void collect(View v, List<String> texts) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), texts);
    }
}
