package com.ixtalio.dayo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalio.dayo.LoginRegister.LoginActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, not a test: starts the stand-in backend (stubs/competitions.json) and launches
 * LoginActivity under Robolectric, its host here, then prints what the screen shows. Given an
 * e-mail and password it logs in, or registers first when a nick follows, and prints the texts of
 * the screen that opens.
 * Run: mvn -q test-compile exec:exec -Dexec.args="-classpath %classpath com.ixtalio.dayo.AppStart [e-mail password [nick]]"
 */
public class AppStart extends AppTestBase {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("dayo.start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Request.method(AppStart.class, "start"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        String given = System.getProperty("dayo.start.args", "");
        String[] args = given.isEmpty() ? new String[0] : given.split("\n");
        LoginActivity login = launch(LoginActivity.class, null);
        print("Login screen", login.findViewById(android.R.id.content));
        if (args.length < 2) {
            return;
        }
        ((EditText) login.findViewById(R.id.login_email)).setText(args[0]);
        ((EditText) login.findViewById(R.id.login_password)).setText(args[1]);
        if (args.length > 2) {
            ((EditText) login.findViewById(R.id.login_nick)).setText(args[2]);
        }
        login.findViewById(args.length > 2 ? R.id.register_button : R.id.login_button).performClick();
        waitFor(() -> login.isFinishing() || latestDialogMessage() != null);
        if (!login.isFinishing()) {
            System.out.println("Dialog: " + latestDialogMessage());
            return;
        }
        Activity tabs = launchNext(login);
        ListView list = tabs.findViewById(R.id.complist);
        waitFor(() -> list.getAdapter().getCount() > 0);
        System.out.println("== Competitions ==");
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> row = new ArrayList<>();
            collect(adapter.getView(i, null, list), row);
            System.out.println(String.join(" | ", row));
        }
    }

    private static void print(String title, View root) {
        List<String> shown = new ArrayList<>();
        collect(root, shown);
        System.out.println("== " + title + " ==");
        shown.forEach(System.out::println);
    }

    /** The texts of the visible views under view, with an empty field's hint in brackets. */
    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
            out.add("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
