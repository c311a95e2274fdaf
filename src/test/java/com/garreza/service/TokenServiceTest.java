/*
 * Tests how the OK services get and use an auth token. TokenService fetches a token from the
 * backend and keeps it across instances. Each OK service, on a 401, clears the token, gets a fresh
 * one and repeats its call once. The backend's auth count shows how many tokens were issued. The
 * last test points the garreza.url system property at a local HttpServer that answers 401 to
 * everything but /auth, then restores it afterwards.
 */
package com.garreza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.garreza.TestSupport;
import com.garreza.backend.BackendStub;
import com.garreza.model.Game;
import com.garreza.model.GameResumed;
import com.garreza.model.User;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import util.HttpUtilException;

@RunWith(RobolectricTestRunner.class)
public class TokenServiceTest {

    private BackendStub backend;
    private Context context;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void fetchesATokenOnceAndKeepsIt() {
        // The count is read first, so tokens fetched by earlier tests do not affect the check.
        int issued = backend.getAuthCount();
        String token = new TokenService(context).getToken();
        assertFalse(token == null || token.isEmpty());
        // A second, new TokenService returns the same token, so the token is kept beyond one
        // instance.
        assertEquals(token, new TokenService(context).getToken());
        // The header map holds Authorization as "JWT " followed by the token.
        assertEquals("JWT " + token, new TokenService(context).getHeaderToken().get("Authorization"));
        // Three instances together cost exactly one fetch.
        assertEquals(issued + 1, backend.getAuthCount());
    }

    /** Each OK service clears a token the server no longer knows and repeats its call. */
    @Test
    public void callWithRevokedTokenGets401ThenClearsTokenAndRepeats() {
        TokenService tokens = new TokenService(context);
        String old = tokens.getToken();
        // The backend forgets every token it issued, so the next call made with old gets a 401.
        backend.revokeTokens();
        int issued = backend.getAuthCount();

        Game game = new OKGameService(context).getGame("Q90100");
        assertEquals("Starfall Tactics", game.getName());
        // The 401 led to exactly one new token, and the call was repeated with it.
        assertEquals(issued + 1, backend.getAuthCount());
        // tokens, created before the 401, now returns the new token, so the cleared token was
        // shared with it.
        assertNotEquals(old, tokens.getToken());

        // favourite answers its repeat without rethrowing the first 401
        backend.revokeTokens();
        OKUserListservice list = new OKUserListservice(context);
        // The favourite is stored by the repeated call; the first 401 is not rethrown.
        list.favorite("u-401", "token401@example.com", game.getResumed());
        assertEquals(issued + 2, backend.getAuthCount());
        backend.revokeTokens();
        assertTrue(list.checkIsFavorite("token401@example.com", "Q90100"));
        // Each revocation costs exactly one more token fetch, here the third.
        assertEquals(issued + 3, backend.getAuthCount());
    }

    /**
     * A server that takes the app's credentials but answers 401 to every call (404 after 20, so an
     * endless repeat ends): each call repeats once, then fails with the 401. Paths have no "//".
     */
    @Test
    public void callThatGets401AgainWithAFreshTokenFailsWithThe401() throws Exception {
        // Counts non-auth requests; it is reset before each call, so 2 means the first attempt
        // plus one repeat.
        AtomicInteger calls = new AtomicInteger();
        // Raw path of the last non-auth request, checked for a doubled slash where base url and
        // path are joined.
        AtomicReference<String> path = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // /auth answers 200 with a token, so each repeat can get a fresh one.
            boolean auth = ex.getRequestURI().getPath().equals("/auth");
            byte[] body = "{\"access_token\":\"t\"}".getBytes(StandardCharsets.UTF_8);
            if (!auth) path.set(ex.getRequestURI().getRawPath());
            // A length of -1 sends no body. After 20 non-auth requests the answer turns 404, so a
            // service that repeats without end fails with 404 and trips the 401 assertion.
            ex.sendResponseHeaders(auth ? 200 : calls.incrementAndGet() > 20 ? 404 : 401, auth ? body.length : -1);
            if (auth) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Saved here so the finally block can put it back.
        String url = System.getProperty("garreza.url");
        System.setProperty("garreza.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            User user = new User();
            user.setEmail("a@example.com");
            OKGameService games = new OKGameService(context);
            OKNewsService news = new OKNewsService(context);
            OKUserListservice list = new OKUserListservice(context);
            OKVideoService videos = new OKVideoService(context);
            // Twenty-five calls covering every OK service method; each one must fail the same way.
            List<ThrowingRunnable> all = List.of(() -> new OKCmsService(context).getHomeCategories(0, 5),
                    () -> new OKCmsService(context).getItemsByCategory(1, 0, 5), () -> new OKConfigService(context).getConfig(),
                    () -> new OKGameModeService(context).getGameModes(0, 5), () -> new OKGenreService(context).getGenres(0, 5),
                    () -> new OKPlatformService(context).getPlatforms(0, 5), () -> games.getGame("Q90100"),
                    () -> games.getGames(0, 5), () -> games.getRandomGames(0, 5), () -> games.searchGames("star", 0, 5),
                    () -> games.getGamesByPlatform("Q72001", 0, 5), () -> games.getGamesByGenre("Q71001", 0, 5),
                    () -> games.getGamesByGameMode("Q73001", 0, 5), () -> news.getNews(0, 5), () -> news.getBrNews(0, 5),
                    () -> news.getNoBrNews(0, 5), () -> news.searchNews("star", 0, 5),
                    () -> list.favorite("u", "a@example.com", new GameResumed()), () -> list.unfavorite("a@example.com", "Q90100"),
                    () -> list.listFavorite("a@example.com", 0, 5), () -> list.checkIsFavorite("a@example.com", "Q90100"),
                    () -> new OKUserservice(context).login(user), () -> new OKUserservice(context).get("a@example.com"),
                    () -> videos.getVideosByGameId("Q90100"), () -> videos.getHomeVideos(0, 5));
            for (int i = 0; i < all.size(); i++) {
                calls.set(0);
                // Each call must end in an HttpUtilException carrying the 401; the index names the
                // call that broke.
                assertEquals("call " + i, 401, assertThrows(HttpUtilException.class, all.get(i)).getCode());
                assertEquals("call " + i + " is repeated once", 2, calls.get());
                assertFalse("call " + i + " path " + path.get(), path.get().contains("//"));
            }
        } finally {
            System.setProperty("garreza.url", url);
            server.stop(0);
        }
    }
}
