package com.mitatro.jct.sharedresource;

import com.mitatro.jct.utils.Flag;

/**
 * A proxy for a shared resource. This class can store the created concrete
 * object, the parameters used to open the concrete object and the descriptor
 * used to find the object.
 * 
 * @param <C> The type for the concrete object
 * @param <D> The type for the descriptor which is needed to identify the
 *            concrete object.
 * @param <P> The type for the parameters used to open the concrete object
 */
public abstract class SharedResourceProxy<C, D, P> {

    /** The actual concrete object this proxy is wrapping. */
    protected C concreteObject;
    /** Parameters that were used to open the concrete object. */
    protected P parameters;
	/**
	 * Fixed at construction with no setter; the manager finds and counts proxies by this value.
	 */
	private D descriptor;

    /** This should change from unset to set as soon as this object has been freed by calling {@link #free()}. */
    protected Flag disposedFlag = new Flag("SharedResourceProxy has already been disposed");

    /**
     * 
     * @param concreteObject The actual concrete object wrapped by this proxy
     * @param descriptor The descriptor used to identify the concrete object
     * @param parameters The parameters used to open the concrete object
     */
	public SharedResourceProxy(C concreteObject, D descriptor, P parameters) {
        this.concreteObject = concreteObject;
		this.descriptor = descriptor;
        this.parameters = parameters;
    }

    /**
     * @return The parameters used to open the concrete object
     */
    public P getParameters() {
        return parameters;
    }

    /**
     * @return The descriptor used to identify the concrete object.
     */
	public D getDescriptor() {
		return descriptor;
	}

	/**
	 * Package-private, so only the manager and this package reach the wrapped object.
	 */
	C getConcreteObject() {
        return concreteObject;
    }

	/**
	 * Marks this proxy object as disposed by setting the {@link #disposedFlag}.
	 */
    void free() {
        // Only marks the proxy; closing the concrete object is left to SharedResourceManager.free,
        // which does it when no other proxy uses the descriptor.
        disposedFlag.set();
    }

}
