package com.BrariVia.LazyDroidServer;

/**
 * Generic web server component. It offers a generic request => handled/unhandled implementation.
 */
public abstract class ServerComponent {
    
    /**
     * Initialize the component.
     */
    public void init() {
    
    }
    
    /** Current context. */
    protected ServiceContext store;
    
    /**
     * Gives the session storage to this component.
     *
     * @param store the server session
     */
    public final void setStore(final ServiceContext store) {
        // All components of one server are given the same store instance.
        this.store = store;
    }
    
    /**
     * Process a request from a client.
     *
     * @param session the client session
     * @return true, if the request has been processed, false otherwise
     */
    public boolean handle(final ClientSession session) {
        // Subclasses override this; the default returns false, which leaves the request unhandled.
        return false;
    }
}
