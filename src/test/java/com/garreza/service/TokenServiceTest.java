package com.garreza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.garreza.TestSupport;
import com.garreza.backend.BackendStub;
import com.garreza.model.Game;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        int issued = backend.getAuthCount();
        String token = new TokenService(context).getToken();
        assertFalse(token == null || token.isEmpty());
        assertEquals(token, new TokenService(context).getToken());
        assertEquals("JWT " + token, new TokenService(context).getHeaderToken().get("Authorization"));
        assertEquals(issued + 1, backend.getAuthCount());
    }

    /** Each OK service clears a token the server no longer knows and repeats its call. */
    @Test
    public void callWithRevokedTokenGets401ThenClearsTokenAndRepeats() {
        TokenService tokens = new TokenService(context);
        String old = tokens.getToken();
        backend.revokeTokens();
        int issued = backend.getAuthCount();

        Game game = new OKGameService(context).getGame("Q90100");
        assertEquals("Starfall Tactics", game.getName());
        assertEquals(issued + 1, backend.getAuthCount());
        assertNotEquals(old, tokens.getToken());

        // favourite answers its repeat without rethrowing the first 401
        backend.revokeTokens();
        OKUserListservice list = new OKUserListservice(context);
        list.favorite("u-401", "token401@example.com", game.getResummed());
        assertEquals(issued + 2, backend.getAuthCount());
        backend.revokeTokens();
        assertTrue(list.checkIsFavorite("token401@example.com", "Q90100"));
        assertEquals(issued + 3, backend.getAuthCount());
    }
}
