// Stand-in for Forge's MinecraftForge.EVENT_BUS: calls the @SubscribeEvent methods of registered objects.
package net.minecraftforge.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Unlike Forge's bus, this one has no priorities or cancellation and its post returns nothing;
 * each call checks every public method of each listener, in registration order.
 */
public class MinecraftForge {
    public static final EventBus EVENT_BUS = new EventBus();

    public static class EventBus {
        private final List<Object> listeners = new CopyOnWriteArrayList<>();

        public void register(Object listener) {
            listeners.add(listener);
        }

        /** Calls each @SubscribeEvent method whose one parameter accepts the event. */
        public void post(Event event) {
            for (Object listener : listeners) {
                for (Method method : listener.getClass().getMethods()) {
                    if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                        try {
                            method.invoke(listener, event);
                        } catch (IllegalAccessException | InvocationTargetException e) {
                            throw new IllegalStateException("Listener failed: " + method, e);
                        }
                    }
                }
            }
        }
    }
}
