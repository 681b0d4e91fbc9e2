/*
 * Checks the JSON readers of Query and Notification. A null answer becomes empty text. When a key
 * is missing, the fields read before it are kept and every field after it stays null.
 */
package ar.com.mitedor.frontend_android.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON readers of the entities that the lists are built from. */
@RunWith(RobolectricTestRunner.class)
public class EntitiesFromJsonTest {

    @Test
    public void queryReadsTheListFieldsAndTurnsANullAnswerIntoEmptyText() throws Exception {
        // The answer key is present with JSON null, and getAnswer gives an empty string, not null.
        Query query = Query.queryFromJSON(new JSONObject(
                "{\"idQuery\":7,\"queryType\":\"Reclamo\",\"categoryType\":\"Entregas\",\"queryDate\":\"01/12/2026\",\"answer\":null}"));

        assertEquals(Integer.valueOf(7), query.getQueryId());
        assertEquals("Reclamo", query.getType());
        assertEquals("Entregas", query.getCategory());
        assertEquals("01/12/2026", query.getQueryDate());
        assertEquals("", query.getAnswer());
    }

    @Test
    public void queryStopsAtAMissingKeyAndKeepsWhatItRead() throws Exception {
        // categoryType is missing, so reading stops after queryType: queryDate and answer stay
        // null even though the JSON has them.
        Query query = Query.queryFromJSON(new JSONObject(
                "{\"idQuery\":7,\"queryType\":\"Reclamo\",\"queryDate\":\"01/12/2026\",\"answer\":\"Listo\"}"));

        assertEquals("Reclamo", query.getType());
        assertNull(query.getCategory());
        assertNull(query.getQueryDate());
        assertNull(query.getAnswer());
    }

    @Test
    public void notificationStopsAtAMissingKeyAndKeepsWhatItRead() throws Exception {
        Notification complete = Notification.notificationFromJSON(new JSONObject(
                "{\"idNotification\":3,\"title\":\"Entrega\",\"message\":\"En camino\",\"dateNotification\":\"02/12/2026\",\"new\":true}"));
        // This one lacks "message", so date stays null even though dateNotification is present,
        // while the title read before it is kept.
        Notification partial = Notification.notificationFromJSON(new JSONObject(
                "{\"idNotification\":3,\"title\":\"Entrega\",\"dateNotification\":\"02/12/2026\",\"new\":true}"));

        assertEquals("En camino", complete.getMessage());
        // The "new" flag is read into isUnread.
        assertEquals(Boolean.TRUE, complete.isUnread());
        assertEquals("Entrega", partial.getTitle());
        assertNull(partial.getMessage());
        assertNull(partial.getDate());
    }
}
