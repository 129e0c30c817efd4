package com.mitatro.jct.sharedresource;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctUncheckedException;
import com.mitatro.jct.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstraction for managing types of resources, which can be shared by several
 * users. This is a central class for the proxy pattern used for resources
 * implemented by this library.
 *
 * @param <C> The concrete type the manager is managing
 * @param <X> The corresponding proxy type for the concrete type
 * @param <D> The descriptor type used for describing available resources
 * @param <P> The type to be used to pass parameters for opening the concrete
 *            object
 */
public abstract class SharedResourceManager<C extends SharedResourceConcrete<P>,
											X extends SharedResourceProxy<C, D, P>,
											D, P> {

    private static final String FAILED_OPENING_RESOURCE_IN_TIME = "Failed opening resource in time.";
    /** The maximum time a concrete object is waited to be opened. */
    private static final int MAXIMUM_TIME_CONCRETE_OBJECT_OPEN_MS = 1000;
    /** The polling interval while waiting for a concret object to open. */
    private static final int POLLING_CONCRETE_OBJECT_OPEN_MS = 2;
    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Static, so one lock is shared by every manager instance of every subclass, and use and free
     * on any of them run one at a time.
     */
    protected static final Object lock = new Object();

    /**
     * Holds one entry per use call, even when a concrete object is reused. The entries for a
     * descriptor are its usage count, and the concrete object is closed only when the last of them
     * is freed.
     */
    private List<X> proxyObjects = new ArrayList<>();
    SharedResourceProxyFactory<X, C, D, P> proxyFactory;

    /**
     * Constructor, this instance will use the given factory to create new object
     * proxies
     *
     * @param proxyFactory to use
     */
    public SharedResourceManager(SharedResourceProxyFactory<X, C, D, P> proxyFactory) {
        this.proxyFactory = proxyFactory;
    }

    /**
     * @return The list of all available resources that can be used and are known by
     *         this manager.
     *
     * @throws JctResourceException thrown on any error
     */
    public abstract List<D> getAllDescriptors() throws JctResourceException;

    /**
     * Attempts to create or reuse a resource specified by the given descriptor. The
     * concrete resource will be opened with the given parameters. If a resource
     * specified by the given descriptor is already in use, it is reused if it was
     * opened with equal parameters, otherwise an exception is thrown.
     *
     * @param descriptor The descriptor used to identify the desired concrete object
     *                   to be used
     * @param parameters The parameters for opening the concrete object
     * @return The proxy for the created or reused concrete object
     *
     * @throws JctResourceException Thrown on any error
     */
    public X use(D descriptor, P parameters) throws JctResourceException {
        log.debug("useWithDescriptor " + descriptor);

        X newProxy;
        // Lookup, creation, opening and registration happen under one lock, so two callers asking
        // for the same descriptor cannot both create a concrete object.
        synchronized (lock) {
            C concreteObject;
			Optional<X> existingProxy = findFirstProxyWithDescriptor(descriptor);
            if (existingProxy.isPresent()) {
                log.debug("Reusing existing resource");

                // check if parameters differ
				P actualParameters = existingProxy.get().getParameters();
                // Compared with equals, so P needs value equality or identical settings are
                // rejected as different.
                if (!actualParameters.equals(parameters)) {
                    throw new JctResourceException(
							"The requested resource " + descriptor + " is already opened with other settings:\n"
									+ "Requested: " + parameters + "\n" + "Actual: " + actualParameters);
                }

				// All proxies with an equal descriptor share this one concrete object.
				concreteObject = existingProxy.get().getConcreteObject();
            } else {
                log.debug("Creating new resource");
				concreteObject = createNewConcreteObject(descriptor);
            }

			// Also reached on reuse; an object that is already open is left as it is.
			openConretObjectIfNecessary(parameters, concreteObject);

			// The proxy is registered only after opening succeeded. If creation or opening throws,
			// nothing is added to the list.
			newProxy = proxyFactory.newProxy(concreteObject, descriptor, parameters);
            proxyObjects.add(newProxy);
        }

        return newProxy;
    }


	/**
	 * @param descriptor The descriptor to count the usages of
	 * @return The number of proxy objects allocating this descriptor, i.e. the number of proxies within the list of
	 *         this manager
	 */
	public long countUsages(D descriptor) {
		// Matches descriptors with equals; gives 0 for a descriptor never used.
		synchronized (lock) {
			return proxyObjects.stream().filter(p -> p.getDescriptor().equals(descriptor)).count();
		}
	}

    /**
     * Opens any available device and initializes it.
     *
     * @param parameters Settings for the initialization of the found resource.
     * @return A proxy to the first resource that could be found.
     *
     * @throws JctResourceException If there is no resource available or it could
     *                              not be opened and initialized or attempting to
     *                              open raised an exception
     */
    public X useAny(P parameters) throws JctResourceException {
        List<D> descriptors = getAllDescriptors();

        if (descriptors.isEmpty()) {
            throw new JctResourceException("No resource found at all");
        }

        // Always picks the first descriptor in the order getAllDescriptors returns them.
        return use(descriptors.get(0), parameters);
    }

    /**
     * Free a proxy object. If no other proxy uses the same descriptor, the
     * underlying concrete object will also be closed. After the method execution
     * this proxy object can no longer be used.
     *
     * @param proxyObject The proxy object that is no longer needed
     *
     * @throws JctResourceException Thrown on any error
     */
    public void free(X proxyObject) throws JctResourceException {
        synchronized (lock) {
            // Freeing the same proxy twice, or one this manager never created, throws an unchecked
            // exception.
            if (!proxyObjects.contains(proxyObject)) {
                throw new JctUncheckedException(
						"Programming error: this is not an object I know about " + proxyObject);
            }
            // Removed before the check below, so that check only sees the remaining proxies.
            proxyObjects.remove(proxyObject);

            // close the concrete object if no other proxy uses this device
			D descriptor = proxyObject.getDescriptor();
            if (!hasAnyProxyWithDescriptor(descriptor)) {
				C concreteObject = proxyObject.getConcreteObject();
                // If close throws, the proxy is already out of the list but free() on it is not
                // reached.
                concreteObject.close();
            }

			proxyObject.free();
        }

    }

    /**
     * @param descriptor The descriptor identifying the resource to be created.
     * @return The newly created concrete resource based on the given descriptor.
     *         May never return null, if the resource could not be constructed, thrown an exception.
     *
     * @throws JctResourceException Thrown on any creation error (if this method
     *                              is not able to construct a working concrete
     *                              resource)
     */
    protected abstract C createNewConcreteObject(D descriptor) throws JctResourceException;

    /**
     * Opening may finish after open() returns, so isOpen is polled every 2 ms for up to 1000 ms.
     * An object that is already open is not opened again, so its first parameters stay in effect.
     */
    private void openConretObjectIfNecessary(P parameters, C concreteObject) throws JctResourceException {
        if (concreteObject.isOpen()) {
            return;
        }

        concreteObject.open(parameters);
        try {
            // A timeout arrives as JctProtocolException and is rethrown as a resource error with
            // the same message.
            TimeUtils.waitUntil(concreteObject::isOpen, POLLING_CONCRETE_OBJECT_OPEN_MS,
                    MAXIMUM_TIME_CONCRETE_OBJECT_OPEN_MS, FAILED_OPENING_RESOURCE_IN_TIME);
        } catch (JctProtocolException e) {
            throw new JctResourceException(FAILED_OPENING_RESOURCE_IN_TIME, e);
        }
    }

    private boolean hasAnyProxyWithDescriptor(D descriptor) {
        return findFirstProxyWithDescriptor(descriptor).isPresent();
    }

    private Optional<X> findFirstProxyWithDescriptor(D descriptor) {
        return proxyObjects.stream().filter(p -> p.getDescriptor().equals(descriptor)).findFirst();
    }

}
