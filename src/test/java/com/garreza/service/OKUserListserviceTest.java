/*
 * Exercises the favourites round trip against the test backend: a user logs in, a game is fetched,
 * and the favourite list service marks, checks, lists and unmarks that game for the user's email.
 * The login and the game fetch come first because favorite takes the logged-in user's id and the
 * game's resumed form.
 */
package com.garreza.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import com.garreza.TestSupport;
import com.garreza.model.FavoriteHolder;
import com.garreza.model.Game;
import com.garreza.model.User;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OKUserListserviceTest {

    @Before
    public void setUp() {
        // Sets up, through TestSupport, the backend that the OK services talk to, before each
        // test.
        TestSupport.backend();
    }

    @Test
    public void favouriteThenUnfavourite() {
        Context context = RuntimeEnvironment.getApplication();
        String email = "fav.list@example.com";
        User user = new User();
        user.setEmail(email);
        user.setName("Fav List");
        // The user returned by login replaces the local one, because only it carries the _id that
        // favorite needs.
        user = new OKUserservice(context).login(user);
        Game game = new OKGameService(context).getGame("Q90107");
        OKUserListservice service = new OKUserListservice(context);

        assertFalse(service.checkIsFavorite(email, "Q90107"));
        service.favorite(user.get_id(), email, game.getResumed());
        assertTrue(service.checkIsFavorite(email, "Q90107"));
        // Page from 0 with count 10: one favourite gives count 1 and a single item whose game
        // keeps its id and name.
        FavoriteHolder list = service.listFavorite(email, 0, 10);
        assertEquals(1, list.getCount());
        assertEquals("Q90107", list.getItens().get(0).getGame().getGameId());
        assertEquals("Tide Runner", list.getItens().get(0).getGame().getName());

        service.unfavorite(email, "Q90107");
        assertFalse(service.checkIsFavorite(email, "Q90107"));
        assertEquals(0, service.listFavorite(email, 0, 10).getItens().size());
    }
}
