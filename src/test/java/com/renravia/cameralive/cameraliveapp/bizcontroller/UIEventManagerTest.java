/*
 * Checks how the shared UIEventManager routes by name: a receiver registered for "camera.zoom"
 * keeps in its onSet whatever set passes, and returns that value from onGet, so set answers true
 * and a later get gives back 3.
 */
package com.renravia.cameralive.cameraliveapp.bizcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UIEventManagerTest {

    @Test
    public void aReceiverRegisteredForANameAnswersItsSetsAndGets() {
        UIEventManager events = UIEventManager.sharedInstance();
        // A one-element array lets the anonymous receiver store the value, because a captured
        // local variable cannot be reassigned from inside it.
        Object[] set = new Object[1];
        UIEventManager.IUIEventReceiver receiver = new UIEventManager.IUIEventReceiver() {
            @Override
            public Boolean onEvent(UIEventManager manager, String name, Object param) {
                return null;
            }

            @Override
            public Object onGet(UIEventManager manager, String getter) {
                return set[0];
            }

            @Override
            public Boolean onSet(UIEventManager manager, String setter, Object value) {
                set[0] = value;
                return true;
            }
        };
        events.registerEventReceiver(new String[]{"camera.zoom"}, receiver);
        try {
            assertTrue(events.set("camera.zoom", 3));
            assertEquals(3, events.get("camera.zoom"));
        } finally {
            // Unregistering in finally takes the receiver off the singleton even when an assertion
            // fails.
            events.unregisterEventReceiver(receiver);
        }
    }
}
