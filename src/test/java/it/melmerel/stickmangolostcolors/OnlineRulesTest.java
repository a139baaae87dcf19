package it.melmerel.stickmangolostcolors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;
import it.melmerel.stickmangolostcolors.network.InputValidator;
import it.melmerel.stickmangolostcolors.network.ServerApi;
import it.melmerel.stickmangolostcolors.network.ServerListener;
import it.melmerel.stickmangolostcolors.network.model.ResponseListener;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ServerApi's checks, and the errors for answers that the jobs don't meet: the server's error
 * answers, answers that are not JSON and answers that never come: each reaches the listener as
 * onError with its message.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineRulesTest {
    /**
     * Filled by the proxy in arrival order, for example "onError [Level not found]".
     */
    private final List<String> calls = new ArrayList<String>();
    private final ServerApi api = ServerApi.getInstance();

    @Before
    public void listen() {
        api.setListener((ServerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServerListener.class}, (proxy, method, args) -> {
                    // A callback with no arguments records an empty string, leaving the name and a
                    // trailing space. A ResponseListener first argument is reduced to its average,
                    // and anything else becomes the argument list, so onError("x") reads "onError
                    // [x]".
                    Object arg = args == null ? "" : args[0] instanceof ResponseListener
                            ? ((ResponseListener) args[0]).getAverage() : Arrays.asList(args);
                    calls.add(method.getName() + " " + arg);
                    // Null is what a void callback returns.
                    return null;
                }));
    }

    /** Runs the call and waits for the callback that it fires. */
    private String answer(Runnable call) throws InterruptedException {
        // Only the first entry added after this index counts as the call's answer.
        int before = calls.size();
        call.run();
        // Up to 500 polls of 10 ms, about five seconds. Each poll idles the main looper so that
        // callbacks posted to the main thread can run.
        for (int i = 0; i < 500 && calls.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns "nothing" when no callback arrived in time.
        return calls.size() > before ? calls.get(before) : "nothing";
    }

    @Test
    public void emptyValuesAreRefusedBeforeAnyRequest() throws Exception {
        assertTrue(InputValidator.isValid("ann", "pw"));
        // An empty password and a null password are both rejected.
        assertFalse(InputValidator.isValid("ann", ""));
        assertFalse(InputValidator.isValid("ann", null));
        api.logIn("ann", "");
        api.register("ann", "pw", "");
        api.uploadLevel("", new File("x"), "a", false);
        api.voteLevel("ann", "bob", "a.lvl", 6);
        api.downloadLevel("", "a");
        // Each of the five calls fails its check and reports at once, in call order. The vote of 6
        // is refused, and the empty file name "x" case fails on its empty username.
        assertEquals(Arrays.asList("onError [Invalid username and/or password]", "onError [Invalid username or password]",
                "onError [Invalid file or name or username]", "onError [Invalid vote]",
                "onError [Invalid username or levelName]"), calls);
    }

    @Test
    public void theServersErrorAnswersReachTheListener() throws Exception {
        GameServer server = ServerSetup.start();
        ServerSetup.player(server, "ann", "a.lvl", "<level/>");
        // Only a.lvl was uploaded for ann, so level b is unknown to the server.
        assertEquals("onError [Level not found]", answer(() -> api.downloadLevel("ann", "b")));
        assertEquals("onError [Level not found]", answer(() -> api.voteLevel("bob", "ann", "b.lvl", 5)));
        server.stop();
    }

    @Test
    public void answersThatAreNotJsonOrNeverComeAreErrors() throws Exception {
        // Port 0 takes a free port. Every path answers 200 with the four bytes "oops", which do
        // not parse as JSON.
        HttpServer notJson = HttpServer.create(new InetSocketAddress(0), 0);
        notJson.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        notJson.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(notJson.getAddress().getPort()));
        // A real file, so the upload gets past its checks and reaches the network.
        File level = File.createTempFile("level", ".lvl");
        List<Runnable> requests = Arrays.asList(() -> api.logIn("ann", "pw"), () -> api.register("ann", "pw", "e"),
                () -> api.fetchUserList("ann"), () -> api.fetchLevelList("ann", "1"), () -> api.fetchLevelStatistic("ann", "a"),
                () -> api.downloadLevel("ann", "a"), () -> api.uploadLevel("ann", level, "a", false),
                () -> api.voteLevel("bob", "ann", "a", 5));
        List<String> errors = new ArrayList<String>();
        for (Runnable request : requests) {
            errors.add(answer(request));
        }
        // With the stub stopped the proxy port refuses connections, so the second pass covers
        // answers that never come.
        notJson.stop(0);
        for (Runnable request : requests) {
            errors.add(answer(request));
        }
        String none = "onError [Unable to process the request]";
        // The first eight follow the request order with each job's parse message, so fetchUserList
        // reports the download level text. In the second eight, only the fifth,
        // fetchLevelStatistic, reports an empty message.
        assertEquals(Arrays.asList("onError [Unable to parse login answer.]", "onError [Unable to parse signup answer.]",
                "onError [Unable to parse download level answer]", "onError [Unable to parse download names answer]",
                "onError [Unable to parse level statistic answer]", "onError [Unable to parse download level answer]",
                "onError [Unable to parse upload answer]", "onError [Unable to parse vote answer]",
                none, none, none, none, "onError []", none, none, none), errors);
    }
}
