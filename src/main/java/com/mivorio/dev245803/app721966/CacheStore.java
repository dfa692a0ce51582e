package com.mivorio.dev245803.app721966;

/**
 * CacheStore interface for different types of stores.
 * <p>
 * Allows for different cache providers to be implemented.
 * </p>
 * @see CacheItem
 * 
 */
public interface CacheStore {
    
    /**
     * Listener for changes in the store.
     */
    interface Callback {
        /**
         * Invoked when an item in the store changes.
         * @param key unique identifier of the object
         * @param action action taken
         */
        void onItemChanged(String key, CacheItem.CacheState action);
    }
    
    /**
     * Return the name of this store.
     * @return name of the store as a String
     */
    String getName();
    
    /**
     * Return the cached item for a url
     * @param url URL
     * @return CacheItem for the url
     */
    CacheItem getItem(String url);
    
    /**
     * Add a string to the cache.
     * @param primaryKey primary key
     * @param value what we are caching
     */
    void putString(String primaryKey, String value);
    
    /**
     * Add the specified item with the specified action.
     * @param primary primary key
     * @param action state of the item
     */
    void putAs(String primary, CacheItem.CacheState action);

    /**
     * Add an integer to the cache.
     * @param primary primary key
     * @param value value
     */
    void putInt(String primary, int value);
    
    /**
     * Add an integer to the cache as the specified action.
     * @param primary primary key
     * @param value value
     * @param action CacheState to set the initial state of the value to.
     */
    void putIntAs(String primary, int value, CacheItem.CacheState action);
    
    /**
     * Add a boolean to the cache.
     * @param primary primary key
     * @param value value
     */
    void putBoolean(String primary, boolean value);
    
    /**
     * Get the int associated with the primary key.
     * @param primary Primary key
     */
    int getInt(String primary);
    
    /**
     * True if the key exists.
     * @param key unique ID of the object to search for
     * @return true if the id exists else false
     */
    boolean hasItem(String key);

    /**
     * Get the current state of the specified ID.
     * @param url url for an object
     * @return enum in the CacheItem value
     */
    CacheItem.CacheState getType(String url);
    
    /**
     * Returns the string for the specified key or null
     * if the key doesn't exist.
     * @param primaryKey unique identifier
     * @return the stored string
     */
    String getString(String primaryKey);
    
    /**
     * Returns the title for the specified key or null
     * if the key doesn't exist.
     * @param url key to get the title for
     * @return the title
     */
    String getTitle(String url);
    
    /**
     * Returns the description for the item associated
     * with the specified key.
     * @param match unique id
     * @return string description
     */
    String getDescription(String match);

    /**
     * True if the key exists and its file is downloaded.
     */
    boolean isDownloaded(String key);
    
    /**
     * Set a listener to be notified when an item in the store is added, removed,
     * or changed.
     */
    void setListener(Callback listener);
    
}
