/*
 * Checks that the app's event bus filters by type: a subscriber to StatusEvent receives only that
 * type, while an untyped subscriber receives every posted event.
 */
package com.lormevio.accounting.jz;

import static org.junit.Assert.assertEquals;

import com.lormevio.accounting.AppTestCase;
import com.lormevio.accounting.event.StatusEvent;
import com.lormevio.accounting.event.SyncDoneEvent;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;
import org.junit.Test;

public class EventBusTest extends AppTestCase {

    @Test
    public void postedEventReachesSubscribersOfItsTypeOnly() {
        final List<StatusEvent> statuses = new ArrayList<>();
        final List<Object> all = new ArrayList<>();
        JZApp.getEBus().toObservable(StatusEvent.class).subscribe(new Consumer<StatusEvent>() {
            @Override
            public void accept(StatusEvent event) {
                statuses.add(event);
            }
        });
        JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object event) {
                all.add(event);
            }
        });
        // Posting a SyncDoneEvent first makes the filter visible, since the typed list must stay
        // at one entry while the untyped list reaches two. The asserts follow the posts directly,
        // so delivery is expected to happen within post.
        JZApp.getEBus().post(new SyncDoneEvent());
        JZApp.getEBus().post(new StatusEvent(2));
        assertEquals(1, statuses.size());
        assertEquals(2, statuses.get(0).status);
        assertEquals(2, all.size());
    }
}
