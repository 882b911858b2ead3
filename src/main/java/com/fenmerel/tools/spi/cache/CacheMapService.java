package com.fenmerel.tools.spi.cache;

import com.fenmerel.tools.exceptions.InvalidContextException;
import com.fenmerel.tools.exceptions.NotCachedException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for caches found through ServiceLoader; each subclass declares the one class it serves
 * through canService and keeps its entries in the shared concurrent map.
 */
public abstract class CacheMapService<T> {

	private static final Logger logger 			= LoggerFactory.getLogger(CacheMapService.class);
    
	/**
	 * One loader is shared by every lookup, so getCache and clearAll reach the provider instances
	 * this loader has created and cached.
	 */
	private static ServiceLoader<CacheMapService> loader = ServiceLoader.load(CacheMapService.class);
	static {
		for (CacheMapService<?> provider : loader) {
			logger.debug(provider.getClass().getName());
		}
		
	}
	
	protected Map<Object, T> map = new ConcurrentHashMap<>();
	
	/**
	 * Return the cache-provider instance to support IO operations on the supplied class type.<p>
	 * 
	 * @param cls
	 * @return
	 */
	public static <T> CacheMapService<T> getCache(Class<?> cls) {
		
        // Providers are tried in loader order, so when two of them accept the same class the first
        // one found wins.
        for (CacheMapService<T> provider : loader) {
        	if (provider.canService(cls)) {
        		// Return the first provider that can support the requested type
        		return provider;
        	}
        }
        
        // A class that no provider accepts fails fast here instead of returning null.
        throw new UnsupportedOperationException("Unsupported type - " + cls.getName());
    }
	
	public static void clearAll() {
		for (CacheMapService<?> service : loader) {
			service.clear();
		}
	}
    
    /**
     * A missing key raises NotCachedException rather than returning null; the map can never hold
     * null values, so null always means absent.
     */
    public T getFromCache(Object key) throws NotCachedException {
	  	T	obj = map.get(key);
	  	
	  	if (obj == null) {
	  		throw new NotCachedException(getType(), key.toString());
	  	}
	  	
	  	return obj;
	}

    public Set<Object> keySet() {
    	return map.keySet();
    }
    
    /**
     * Provides access to cached values.  Please note that cached value objects 
     * <i>cannot</i> be modified via the Iterator interface!
     * 
     * @return
     */
    public Iterator<T> getValueIterator() {
    	return map.values().iterator();
    }
    /**
     * Provides access to cached values.  Please note that cached value objects 
     * <i>cannot</i> be modified via the List element object reference!
     * 
     * @return
     */
    public List<T> getValueList() {
    	List<T>	list = new ArrayList<T>(map.size());
    	
    	Iterator<T>	iter = getValueIterator();
    	while (iter.hasNext()) {
    		list.add(iter.next());
    	}
    	
    	return list;
    }
    
	public abstract String 	getType();
	public abstract boolean canService(Class<?> cls);
	
	public abstract void addToCache(T cachable) throws Exception;
	public void addToCache(Object key, T cachable) {
		// The key is stored under its toString form, so a later lookup must use an equal string
		// and not the original key object.
		map.put(key.toString(), cachable);
	}
	
	public abstract void addToCache(Object... args) throws Exception;
	
	/**
	 * Remove the requested object and return it if present in the cache.  Returns
	 * null if not in the cache.<p>
	 * 
	 * @param key
	 * @return
	 */
	public T removeFromCache(Object key) {
		// ConcurrentHashMap.remove already returns null for an absent key; the containsKey test
		// only skips that call.
		if (map.containsKey(key)) {
			return map.remove(key);
		}
		
		return null;
	}
	public int size() {
		return map.size();
	}
	
	public boolean contains(Object key) {
		return (map.keySet().contains(key));
	}
	
	public void clear() {
		map.clear();
	}
	
	protected void invalidContext() throws InvalidContextException {
		throw new InvalidContextException("Unable to cache " + getType() + " without key value.");
	}
	
	/**
	 * Intended for implementation within the cache provider implementation. It gives the
	 * provider an opportunity to persist the contents to a persistence repository.<p>
	 * <br>
	 * There is no default implementation, so it does need to be overridden for this cache
	 * to be persisted.<p>
	 * 
	 */
	public void persist() {
		// Default implementation will do nothing. Override this method in the "impl" implementation
		// to persist the contents of the cache.
	}
}
