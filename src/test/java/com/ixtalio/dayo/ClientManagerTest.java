/*
 * Checks ClientManager's contract against the live test backend and against HeldCall, a fake whose
 * callback the test fires by hand. Each request gets a RequestResult that appends "name:outcome"
 * to the shared log, and the event listener appends to the same list. Comparing that list exactly
 * proves three things: each request ends in exactly one callback, a network event comes before its
 * failure, and results that arrive after a cancel are dropped. In these tests, isRunning(tag) asks
 * about one request, and isRunning(null) asks whether any request is still held.
 */
package com.ixtalio.dayo;

import com.ixtalio.EventBus.DOEventBus;
import com.ixtalio.EventBus.event.NetworkNotFoundEvent;
import com.ixtalio.networking.client.NetworkClient;
import com.ixtalio.networking.retrofit_support.ClientManager;
import com.ixtalio.networking.retrofit_support.RequestResult;
import com.ixtalio.networking.retrofit_support.RequestTag;
import com.ixtalio.networking.retrofit_support.RetrofitError;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;

import static org.junit.Assert.*;

public class ClientManagerTest extends AppTestBase {

    private final ClientManager manager = new ClientManager();
    private final List<String> log = new ArrayList<>();
    /**
     * Holds the RetrofitError from the most recent failure callback; it stays null until a failure
     * arrives.
     */
    private RetrofitError error;

    private <T> RequestResult<T> result(final String name) {
        return new RequestResult<T>() {
            public void success(T res, Response<?> r) { log.add(name + ":success"); }
            public void failure(RetrofitError e) { log.add(name + ":failure"); error = e; }
            public void cancel() { log.add(name + ":cancel"); }
        };
    }

    public static class Listener {
        final List<String> log;
        Listener(List<String> log) { this.log = log; }
        public void onEvent(NetworkNotFoundEvent e) { log.add("noNetwork"); }
    }

    /** Holds the callback so the test decides when and how the request ends. */
    static class HeldCall implements Call<String> {
        Callback<String> callback;
        boolean cancelled;
        public Response<String> execute() { throw new UnsupportedOperationException(); }
        public void enqueue(Callback<String> c) { callback = c; }
        public void cancel() { cancelled = true; }
        public Call<String> clone() { return this; }
    }

    @Test
    public void successAndHttpErrorEachGiveOneCallback() {
        // The listener is registered so that a stray NetworkNotFoundEvent would add a third entry
        // and break the exact-list check.
        DOEventBus.get().register(new Listener(log));
        RequestTag ok = manager.handle(NetworkClient.get().registerNewUser("true", "a@b.c", "pw", "Ann", "0"), result("ok"));
        RequestTag bad = manager.handle(NetworkClient.get().getCompetitions("1", "wrong", "true"), result("bad"));
        assertTrue(manager.isRunning(ok) && manager.isRunning(bad));
        waitFor(() -> log.size() == 2);
        // The exact-list check comes after settle, so a second callback for either request would
        // show up and fail the test.
        settle();
        // The two requests can finish in either order, so the log is sorted before the comparison.
        Collections.sort(log);
        assertEquals(Arrays.asList("bad:failure", "ok:success"), log);
        assertEquals(RetrofitError.Type.HTTP, error.getType());
        // Only the "bad" request fails, so error holds its failure: the backend refuses the
        // "wrong" argument with 403.
        assertEquals(403, error.code());
        assertFalse(manager.isRunning(ok));
        assertFalse(manager.isRunning(null));
    }

    @Test
    public void noHttpAnswerPostsNetworkNotFoundBeforeTheFailure() {
        DOEventBus.get().register(new Listener(log));
        // With the backend stopped there is no HTTP answer, so the failure is of type INTERNAL
        // with code -1.
        backend.stop();
        manager.handle(NetworkClient.get().getCompetitions("1", "h", "true"), result("call"));
        waitFor(() -> log.contains("call:failure"));
        settle();
        assertEquals(Arrays.asList("noNetwork", "call:failure"), log);
        assertEquals(RetrofitError.Type.INTERNAL, error.getType());
        assertEquals(-1, error.code());
    }

    @Test
    public void cancelGivesCancelOnceAndDropsTheLateResult() {
        HeldCall call = new HeldCall();
        RequestTag tag = manager.handle(call, result("a"));
        HeldCall done = new HeldCall();
        RequestTag doneTag = manager.handle(done, result("b"));
        // This request completes before any cancel, so the later cancel(doneTag) must neither
        // cancel the call nor log a cancel.
        done.callback.onResponse(Response.success("x"), null);

        manager.cancel(tag);
        assertTrue(call.cancelled);
        assertFalse(manager.isRunning(tag));
        // After the cancel, both a late response and a late failure must be dropped, and a second
        // cancel(tag) must not log "a:cancel" again.
        call.callback.onResponse(Response.success("late"), null);
        call.callback.onFailure(new IOException("late"));
        manager.cancel(tag);
        manager.cancel(doneTag);

        assertFalse(done.cancelled);
        assertEquals(Arrays.asList("b:success", "a:cancel"), log);
        assertFalse(manager.isRunning(null));
    }

    @Test
    public void cancelAllCancelsEveryCallInFlight() {
        manager.handle(NetworkClient.get().getCompetitions("1", "h", "true"), result("a"));
        manager.handle(NetworkClient.get().registerNewUser("true", "a@b.c", "pw", "Ann", "0"), result("b"));
        HeldCall held = new HeldCall();
        manager.handle(held, result("c"));
        assertTrue(manager.isRunning(null));

        // Both live calls and the held call are cancelled together; settle then gives any late
        // live results time to arrive, and none may be logged.
        manager.cancelAll();
        assertFalse(manager.isRunning(null));
        held.callback.onFailure(new IOException("late"));
        settle();

        assertTrue(held.cancelled);
        // The order of the cancel callbacks is not fixed, so the log is sorted first.
        Collections.sort(log);
        assertEquals(Arrays.asList("a:cancel", "b:cancel", "c:cancel"), log);
    }
}
