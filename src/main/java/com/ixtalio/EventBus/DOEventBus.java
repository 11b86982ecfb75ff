/*
 * Lazily builds one shared greenrobot EventBus that does not rethrow exceptions thrown by
 * subscribers, installs it as the library's default instance and returns it from get().
 */
package com.ixtalio.EventBus;

import de.greenrobot.event.EventBus;

public class DOEventBus extends EventBus
{

    private static EventBus sharedInstance;

    /**
     * Instance created by getter
     */
    private DOEventBus()
    {
    }

    /**
     * Singleton like class
     *
     * @return EventBus instance
     */
    public static EventBus get()
    {
        if (sharedInstance == null)
        {
            sharedInstance = EventBus.builder().throwSubscriberException(false).installDefaultEventBus();
        }

        return sharedInstance;
    }

}
