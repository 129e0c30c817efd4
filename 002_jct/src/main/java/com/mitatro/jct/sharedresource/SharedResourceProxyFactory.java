package com.mitatro.jct.sharedresource;

/**
 * This interface classifies a generic Factory to create new objects needed by
 * {@link SharedResourceManager}s.
 *
 * @param <X> The type of the proxy to be created by the factory
 * @param <C> The type backing the created object, see
 *            {@link SharedResourceProxy}
 * @param <D> The type used to describe the resource that should be described
 *            by the proxy
 * @param <P> The type used for parameters for the wrapped concret object
 */
public interface SharedResourceProxyFactory<X, C, D, P> {
    /**
     * Construct a new proxy.
     *
     * @param concreteObject The concrete object to be wrapped by the proxy, usually
     *                       {@link SharedResourceProxy#concreteObject}
	 * @param descriptor a description to find the concrete object
     *
     * @param parameters The parameters used to open the concreteObject, usually
     *                   {@link SharedResourceProxy#parameters}
     * @return The new proxy object
     */
    X newProxy(C concreteObject, D descriptor, P parameters);
}
