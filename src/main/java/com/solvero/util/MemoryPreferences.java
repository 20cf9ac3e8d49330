/*
 * Keeps a preferences tree only in memory. Each node holds its key/value pairs in its own HashMap,
 * and AbstractPreferences calls the Spi methods here. Nothing is written anywhere, so flush and
 * sync do nothing.
 */
package com.solvero.util;

import java.util.HashMap;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

public class MemoryPreferences extends AbstractPreferences
{

    public MemoryPreferences(MemoryPreferences parent, String name, boolean userNode)
    {
        super(parent, name);
        // Marks the node as newly created for AbstractPreferences, since no stored copy of it
        // exists.
        newNode = true;
        this.userNode = userNode;
        store = new HashMap();
    }

    public boolean isUserNode()
    {
        return userNode;
    }

    protected String[] childrenNamesSpi()
        throws BackingStoreException
    {
        // No children are stored here, so only children held in the cache that AbstractPreferences
        // keeps are reported.
        return new String[0];
    }

    protected AbstractPreferences childSpi(String name)
    {
        return new MemoryPreferences(this, name, userNode);
    }

    protected String[] keysSpi()
        throws BackingStoreException
    {
        return (String[])store.keySet().toArray(new String[store.size()]);
    }

    protected String getSpi(String key)
    {
        return (String)store.get(key);
    }

    protected void putSpi(String key, String value)
    {
        store.put(key, value);
    }

    protected void removeSpi(String key)
    {
        store.remove(key);
    }

    protected void flushSpi()
    {
    }

    protected void removeNodeSpi()
    {
        store = null;
    }

    protected void syncSpi()
    {
    }

    private HashMap store;
    private final boolean userNode;
}
